package com.naver.kaleido;

/**
 * Completion callback; it runs on the SDK's threads.
 */
public interface BasicHandler<T> {
    void handle(T result);
}
