package com.naver.kaleido;

/**
 * The outcome of a sync or of one request to the server.
 */
public enum OnSync implements ResultCode {
    OK, ERR_CLIENT_CORRUPTED, ERR_AUTHENTICATION, ERR_NETWORK_UNREACHABLE, ERR_UNKNOWN;

    @Override
    public boolean isOk() {
        return this == OK;
    }
}
