package com.naver.kaleido;

/**
 * What one request brought back: the outcome, and the decoded reply when there was one.
 */
class RequestSendResult {
    final OnSync code;
    final PrivProtocol.Request reply;

    RequestSendResult(OnSync code, PrivProtocol.Request reply) {
        this.code = code;
        this.reply = reply;
    }
}
