package com.soldanor.values.pool;

/** A named thread pool of the server as the Load bean watches it. */
public interface ThreadPool {

    String getName();

    boolean hasStage(Stage stage);

    /** True once the pool is shut down and has no task left queued or running. */
    boolean isIdle();

    int getQueueSize();

    /** How long the oldest queued task has waited, in milliseconds; 0 with none queued. */
    long getCurrQueueWaitMillis();

    long getCurrentThreads();

    long getActiveThreads();

    long getWaitingThreads();
}
