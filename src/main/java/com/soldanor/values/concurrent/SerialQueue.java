package com.soldanor.values.concurrent;

import com.soldanor.init.Logger;
import com.soldanor.values.session.TransportBase;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs tasks one lane per key: tasks given the same key run one at a time, in the order given;
 * tasks of different keys may run at once. The lanes run on the executor if one is given, else
 * on the transport's pool, else in the thread that hands the task over.
 */
public class SerialQueue<K> {

    private final String name;
    private final TransportBase transport;
    private final Executor executor;
    private final ClassLoader loader;
    private final Logger logger;
    private final Map<K, ArrayDeque<Runnable>> lanes = new HashMap<>();

    /**
     * @param keepLoader when true, every task runs with the context class loader of the thread
     *            that creates the queue
     */
    public SerialQueue(String name, TransportBase transport, Executor executor, boolean keepLoader, Logger logger) {
        this.name = name;
        this.transport = transport;
        this.executor = executor;
        this.loader = keepLoader ? Thread.currentThread().getContextClassLoader() : null;
        this.logger = logger;
    }

    public void execute(K key, Runnable task) {
        synchronized (lanes) {
            ArrayDeque<Runnable> lane = lanes.get(key);
            if (lane != null) {
                // a runner is draining this lane and will take the task
                lane.add(task);
                return;
            }
            lane = new ArrayDeque<>();
            lane.add(task);
            lanes.put(key, lane);
        }
        Runnable runner = () -> drain(key);
        if (executor != null) {
            executor.execute(runner);
        } else if (transport != null) {
            transport.dispatch(runner::run);
        } else {
            runner.run();
        }
    }

    private void drain(K key) {
        while (true) {
            Runnable task;
            synchronized (lanes) {
                ArrayDeque<Runnable> lane = lanes.get(key);
                task = lane.poll();
                if (task == null) {
                    lanes.remove(key);
                    return;
                }
            }
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            try {
                if (loader != null) {
                    thread.setContextClassLoader(loader);
                }
                task.run();
            } catch (RuntimeException | Error e) {
                logger.error("Task of " + name + " for " + key + " failed", e);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
    }
}
