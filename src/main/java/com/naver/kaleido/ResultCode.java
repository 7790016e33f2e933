package com.naver.kaleido;

/**
 * A result that is either OK or an error.
 */
public interface ResultCode {
    boolean isError();

    boolean isOk();
}
