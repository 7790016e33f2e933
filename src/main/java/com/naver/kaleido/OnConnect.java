/*
 * Carries the client, a result code and a message back from connect or reconnect. isError is
 * answered by the Code, and a Code reports itself as ok only when it is OK.
 */
package com.naver.kaleido;

/**
 * The outcome of connect or reconnect.
 */
public final class OnConnect {
    private final KaleidoClient client;
    private final Code code;
    private final String message;

    OnConnect(KaleidoClient client, Code code, String message) {
        this.client = client;
        this.code = code;
        this.message = message;
    }

    public KaleidoClient getClient() {
        return client;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return code.isError();
    }

    @Override
    public String toString() {
        // For code OK and message m this gives "OK: m", which is what the example prints after
        // connecting.
        return code + ": " + message;
    }

    public enum Code implements ResultCode {
        OK,
        ERR_NOT_MATCHED_CUID,
        ERR_INVALID_CUID,
        ERR_INVALID_SYNCAGENT,
        ERR_NOT_MATCHED_OWNER,
        ERR_INTERNAL,
        ERR_AUTHENTICATION,
        ERR_DISK_EXCEPTION;

        @Override
        public boolean isOk() {
            return this == OK;
        }
    }
}
