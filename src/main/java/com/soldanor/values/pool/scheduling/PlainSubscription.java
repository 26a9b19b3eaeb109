package com.soldanor.values.pool.scheduling;

import com.soldanor.init.Defaults;
import com.soldanor.scheduling.BaseSubscription;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.SessionEvent;
import com.soldanor.values.session.Settings;
import com.soldanor.values.session.Task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * A pool whose own threads start the tasks dispatched to it, in the order given: one thread for
 * a non-concurrent context, {@link #getConcurrency()} for a concurrent one, whose queue is its
 * buffer. Where the context grants permits, at most that many tasks run at once. When the queue
 * is full, dispatch waits for room.
 */
public class PlainSubscription extends BaseSubscription {
    final BlockingQueue<Task> queue;
    private final int primary;
    private final int secondary;
    private final Thread[] workers;
    private volatile boolean running = true;

    /** The pool's threads (conc1) are its depth; its limit is the period its counts are sampled at. */
    public PlainSubscription(InitContext context, int conc1, int conc2, Long bufSize, Integer permits, Long limit, Defaults defaults) {
        super(context, conc1, limit, permits, bufSize);
        primary = conc1;
        secondary = conc2;
        queue = buffer != null ? buffer : new LinkedBlockingQueue<>();
        setup();
        workers = new Thread[concurrent ? getConcurrency() : 1];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new SessionEvent(this, this::work, name + "-" + i);
            workers[i].start();
        }
        applyIncrement();
        onActivate();
    }

    @Override
    public void dispatch(Task task) {
        try {
            offer(task);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException(e);
        }
    }

    /** Puts the task in the queue, waiting while the queue is full. */
    void offer(Task task) throws InterruptedException {
        queue.put(task);
    }

    private void work() {
        try {
            while (running) {
                Task task = queue.take();
                if (permits != null)
                    permits.acquire();
                try {
                    task.start();
                }
                catch (RuntimeException | Error e) {
                    if (!silent)
                        primaryChannel.log(level, "Task failed in pool " + name, e);
                }
                finally {
                    if (permits != null)
                        permits.release();
                }
            }
        }
        catch (InterruptedException e) {
            // shut down
        }
    }

    @Override
    public void shutdown() {
        running = false;
        for (Thread worker : workers)
            worker.interrupt();
        applyDecrement();
        onDeactivate();
        onEnd();
        stopped = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Settings getSettings() {
        return new Settings(name, primary, secondary);
    }

    @Override
    public int getPrimaryConcurrency() {
        return primary;
    }

    @Override
    public int getSecondaryConcurrency() {
        return secondary;
    }
}
