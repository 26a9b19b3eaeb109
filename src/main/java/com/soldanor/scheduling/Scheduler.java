/*
 * Runs tasks in two stages. Insert adds a task to a priority queue and wakes the mover thread. The
 * mover sleeps until the head's deadline, polls the task and hands it to the worker pool, which
 * runs it. The queue's own monitor guards it and is also what the mover waits on. Shutdown sets a
 * flag, interrupts the mover and stops the pool.
 */
package com.soldanor.scheduling;

import com.soldanor.kernel.concurrent.BaseTask;

import java.util.PriorityQueue;

/**
 * Runs scheduled tasks: a timed queue ordered by deadline, a thread that moves each task to the
 * ready queue when its deadline comes, and the workers of that queue that run it.
 */
public class Scheduler {
    private final PriorityQueue<ScheduledTask> timed = new PriorityQueue<>();
    private final WorkerPool ready;
    private final Thread mover;
    private volatile boolean shutdown;

    public Scheduler(String name, int workers) {
        ready = new WorkerPool(name, this, workers);
        mover = new Thread(this::moveDueTasks, name);
        mover.setDaemon(true);
        mover.start();
    }

    static Scheduler timedQueue(Scheduler scheduler) {
        return scheduler;
    }

    static WorkerPool readyQueue(Scheduler scheduler) {
        return scheduler.ready;
    }

    void insert(ScheduledTask task) {
        synchronized (timed) {
            timed.add(task);
            timed.notifyAll();
        }
    }

    boolean isShutdown() {
        return shutdown;
    }

    void runTask(BaseTask task) {
        task.run();
    }

    public void shutdown() {
        shutdown = true;
        mover.interrupt();
        ready.stop();
    }

    private void moveDueTasks() {
        try {
            while (!shutdown) {
                ScheduledTask due;
                synchronized (timed) {
                    ScheduledTask head = timed.peek();
                    // With no head the wait is 0, and Object.wait(0) blocks until notified, so an
                    // empty queue sleeps until insert calls notifyAll.
                    long wait = head == null ? 0 : head.getDeadline() - System.currentTimeMillis();
                    if (head == null || wait > 0) {
                        timed.wait(wait);
                        continue;
                    }
                    due = timed.poll();
                }
                // The hand-over happens outside the lock, so insert is never held up by the pool.
                ready.enqueue(due);
            }
        }
        catch (InterruptedException e) {
            // shut down
        }
    }
}
