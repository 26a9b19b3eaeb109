package com.soldanor.values.pool;

/** Receives, for each task of a pool, the time the pool reports for it (queue wait or run time). */
public interface QueueCollector {

    void record(long millis);
}
