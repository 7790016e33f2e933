package com.naver.kaleido;

/**
 * The client's callbacks for what the server sends through its SyncAgent.
 */
interface RequestHandlers {
    void handleServerPushOnly(PrivProtocol.ServerPushOnly spo);

    void handleClientActivateReply(PrivProtocol.ClientActivateReply reply);

    void handleClientPushPullReply(PrivProtocol.ClientPushPullReply reply);
}
