package com.naver.kaleido;

/**
 * Asks the server for a user by its id.
 */
class UserQueryHttpRequest {
    /**
     * The user is null when the server has none under the id, or could not be asked. The server
     * answers an unknown id with HTTP_CODES.ERR_USER_NOT_FOUND (404), which send reports as
     * ERR_CLIENT_CORRUPTED: for a user query the query worked and found nobody.
     */
    static UserQueryResult post(PrivProtocol.ClientUserQuery query, PrivAuthentication auth, int timeoutMs) {
        RequestSendResult result = SyncAgent.send(SyncAgent.newHttpClient(timeoutMs), auth, query);
        if (result.code == OnSync.ERR_CLIENT_CORRUPTED) {
            return new UserQueryResult(OnSync.OK, null);
        }
        KaleidoUser user = null;
        if (result.reply instanceof PrivProtocol.ClientUserQueryReply) {
            user = new KaleidoUser();
            user.setUid(((PrivProtocol.ClientUserQueryReply) result.reply).uid);
        }
        return new UserQueryResult(result.code, user);
    }
}
