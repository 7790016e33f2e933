package com.naver.kaleido;

/**
 * Reports misuse of the SDK or an error it cannot recover from.
 */
public class KaleidoRuntimeException extends RuntimeException {
    public KaleidoRuntimeException(String message) {
        super(message);
    }

    public KaleidoRuntimeException(Exception cause) {
        super(cause);
    }
}
