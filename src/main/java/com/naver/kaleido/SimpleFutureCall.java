package com.naver.kaleido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A result that is known at once: the future is already complete, and a given handler is called
 * with the result on the SDK's executor.
 */
class SimpleFutureCall<T> {
    private final T result;

    SimpleFutureCall(T result) {
        this.result = result;
    }

    Future<T> getFuture(final BasicHandler<T> handler) {
        if (handler != null) {
            FixedExecutorService.execute(() -> handler.handle(result));
        }
        return CompletableFuture.completedFuture(result);
    }
}
