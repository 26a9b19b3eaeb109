package com.soldanor.values.concurrent;

import com.soldanor.init.Logger;
import com.soldanor.kext.KextMultiplexer;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link SerialQueue} with a thread pool of its own, of coreSize to maxSize threads that run
 * with the given context class loader; when every thread is busy the caller runs the lane.
 */
public class ThreadMultiplexer<S> extends SerialQueue<S> implements KextMultiplexer<S> {

    public ThreadMultiplexer(String name, int coreSize, int maxSize, ClassLoader loader, boolean daemon, Logger logger) {
        super(name, null, createPool(name, coreSize, maxSize, loader, daemon), false, logger);
    }

    private static ThreadPoolExecutor createPool(String name, int coreSize, int maxSize, ClassLoader loader,
            boolean daemon) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), task -> {
                    Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                    thread.setContextClassLoader(loader);
                    thread.setDaemon(daemon);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
