package com.naver.kaleido;

/**
 * A result that is either OK or an error.
 */
public interface ResultCode {
    boolean isOk();

    /**
     * Always the opposite of isOk.
     */
    default boolean isError() {
        return !isOk();
    }
}
