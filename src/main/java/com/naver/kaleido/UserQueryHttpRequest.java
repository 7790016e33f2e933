package com.naver.kaleido;

/**
 * Asks the server for a user by its id.
 */
class UserQueryHttpRequest {
    /**
     * The user is null when the server has none under the id, or could not be asked.
     */
    static UserQueryResult post(PrivProtocol.ClientUserQuery query, PrivAuthentication auth, int timeoutMs) {
        RequestSendResult result = SyncAgent.send(SyncAgent.newHttpClient(timeoutMs), auth, query);
        KaleidoUser user = null;
        if (result.reply instanceof PrivProtocol.ClientUserQueryReply) {
            user = new KaleidoUser();
            user.setUid(((PrivProtocol.ClientUserQueryReply) result.reply).uid);
        }
        return new UserQueryResult(result.code, user);
    }
}
