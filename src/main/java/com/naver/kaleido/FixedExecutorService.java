/*
 * submit and execute both hand work to one fixed pool. The pool sits in a nested holder class, so
 * it is built on the first call to either method, and its size is read from Config at that moment.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's shared pool of Config.Kaleido.getMaxExecutors() daemon threads, made on first use.
 */
class FixedExecutorService {
    private static class Pool {
        static final ExecutorService executor = Executors.newFixedThreadPool(Config.Kaleido.getMaxExecutors(), r -> {
            Thread t = new Thread(r, "kaleido-executor");
            // Daemon threads do not keep the JVM alive once the other threads end.
            t.setDaemon(true);
            return t;
        });
    }

    static <T> Future<T> submit(Callable<T> task) {
        return Pool.executor.submit(task);
    }

    static void execute(Runnable r) {
        Pool.executor.execute(r);
    }
}
