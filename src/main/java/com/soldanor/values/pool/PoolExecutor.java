package com.soldanor.values.pool;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool of the server, with its threads in a thread group of its own. It tells its
 * collectors how long each task waited in the queue ({@link #addCollector}) and how long it ran
 * ({@link #execLoop()}).
 */
public class PoolExecutor implements Executor, ThreadPool, EventLoop {

    private final ThreadPoolExecutor runner;

    private final String name;
    private final Stage stage;
    private final ThreadGroup group;
    private final List<QueueCollector> queueCollectors = new CopyOnWriteArrayList<>();
    private final List<QueueCollector> execCollectors = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Long> runStart = new ThreadLocal<>();
    private volatile long maxQueue;

    /** A task with the time it entered the pool. */
    private static final class Timed implements Runnable {
        final Runnable task;
        final long queued = System.currentTimeMillis();

        Timed(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    /**
     * @param maxThreads threads at most; with queue false the pool grows to it and hands each
     *            task to a thread at once (idle threads end after a minute), else the tasks queue
     *            for {@code maxThreads} fixed threads
     */
    public PoolExecutor(String name, Stage stage, int maxThreads, boolean queue) {
        runner = new ThreadPoolExecutor(queue ? maxThreads : 0, maxThreads, 60, TimeUnit.SECONDS,
                queue ? new LinkedBlockingQueue<Runnable>() : new SynchronousQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable task) {
                started(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable error) {
                ended();
            }
        };
        this.name = name;
        this.stage = stage;
        this.group = new ThreadGroup(name);
        AtomicInteger count = new AtomicInteger();
        runner.setThreadFactory(task -> {
            Thread thread = new Thread(group, task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void execute(Runnable task) {
        runner.execute(new Timed(task));
        int size = runner.getQueue().size();
        if (size > maxQueue) {
            maxQueue = size;
        }
    }

    private void started(Runnable task) {
        long now = System.currentTimeMillis();
        if (task instanceof Timed) {
            for (QueueCollector c : queueCollectors) {
                c.record(now - ((Timed) task).queued);
            }
        }
        runStart.set(now);
    }

    private void ended() {
        long ran = System.currentTimeMillis() - runStart.get();
        for (QueueCollector c : execCollectors) {
            c.record(ran);
        }
    }

    /** Collectors added here get each task's queue wait. */
    @Override
    public void addCollector(QueueCollector collector) {
        queueCollectors.add(collector);
    }

    /** The pool as a source of each task's run time. */
    public EventLoop execLoop() {
        return execCollectors::add;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasStage(Stage s) {
        return stage == s;
    }

    @Override
    public boolean isIdle() {
        return runner.isShutdown() && runner.getQueue().isEmpty() && runner.getActiveCount() == 0;
    }

    /** Takes no new task; the queued ones still run. */
    public void shutdown() {
        runner.shutdown();
    }

    public boolean isShuttingDown() {
        return runner.isShutdown();
    }

    @Override
    public int getQueueSize() {
        return runner.getQueue().size();
    }

    @Override
    public long getCurrQueueWaitMillis() {
        Runnable head = runner.getQueue().peek();
        return head instanceof Timed ? System.currentTimeMillis() - ((Timed) head).queued : 0;
    }

    /** Whether the pool counts its own queue (a pool handing tasks straight to threads has none). */
    public boolean hasAggregatedQueue() {
        return runner.getQueue() instanceof LinkedBlockingQueue;
    }

    /** Pools of this class never share a queue. */
    public boolean hasSharedQueue() {
        return false;
    }

    /** A pool with a fixed number of threads, which is for work that uses the CPU. */
    public boolean isCpuBound() {
        return hasAggregatedQueue();
    }

    /** The tasks run to their end on the pool's threads: none is left pending asynchronously. */
    public boolean isAsync() {
        return false;
    }

    @Override
    public long getCurrentThreads() {
        return runner.getPoolSize();
    }

    @Override
    public long getActiveThreads() {
        return runner.getActiveCount();
    }

    @Override
    public long getWaitingThreads() {
        return Math.max(0, runner.getPoolSize() - runner.getActiveCount());
    }

    /** The longest the queue has been. */
    public long getMaxQueue() {
        return maxQueue;
    }

    public long getAggregatedQueue() {
        return runner.getQueue().size();
    }

    public ThreadGroup getThreadGroup() {
        return group;
    }

    public int getMaxThreads() {
        return runner.getMaximumPoolSize();
    }

    /** Threads kept when idle. */
    public int getMaxFreeThreads() {
        return runner.getCorePoolSize();
    }

    public int getMaxAsyncTasks() {
        return 0;
    }

    public int getPendingAsyncTasks() {
        return 0;
    }

    /** Tasks waiting in the queue. */
    public int getQueue() {
        return runner.getQueue().size();
    }
}
