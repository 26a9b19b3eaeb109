package com.soldanor.kernel.concurrent;

/**
 * A unit of work of the scheduling workers: {@link #execute()} with a time (the deadline of a
 * scheduled task). A high-priority task runs with its thread's priority raised until it finishes.
 */
public abstract class BaseTask implements Runnable {
    private final boolean highPriority;
    private volatile long time;
    private int lowered;

    protected BaseTask(boolean highPriority) {
        this.highPriority = highPriority;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void run() {
        if (highPriority) {
            lowered = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        }
        try {
            execute();
        }
        finally {
            finish();
        }
    }

    /** Ends the task's turn on this thread: gives the thread its own priority back. */
    public void finish() {
        if (lowered > 0) {
            Thread.currentThread().setPriority(lowered);
            lowered = 0;
        }
    }

    public abstract void execute();
}
