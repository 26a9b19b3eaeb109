package com.soldanor.jmx;

import com.soldanor.stats.ExtraTimeTracker;
import com.soldanor.stats.SampleCollector;
import com.soldanor.values.pool.QueueCollector;
import com.soldanor.values.pool.ThreadPool;

/** A pool attached to the Load bean, with its queue-wait average and its thread gauges. */
class PoolEntry {

    final ThreadPool pool;
    volatile QueueCollector queueCollector;
    final ExtraTimeTracker waitTracker = new ExtraTimeTracker(new SampleCollector(), false);
    private final Load load;

    PoolEntry(Load load, ThreadPool pool) {
        this.load = load;
        this.pool = pool;
    }

    void setQueueCollector(QueueCollector collector) {
        queueCollector = collector;
    }

    /** Adds the pool's queue and thread counts to the Load bean's totals. */
    void start() {
        Load.poolQueueOf(load).add(pool::getQueueSize);
        Load.activePooledThreadsOf(load).add(pool::getActiveThreads);
        Load.waitingPooledThreadsOf(load).add(pool::getWaitingThreads);
        Load.totalPooledThreadsOf(load).add(pool::getCurrentThreads);
    }
}
