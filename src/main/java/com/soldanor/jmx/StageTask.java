package com.soldanor.jmx;

import com.soldanor.values.pool.ThreadPool;

import java.util.function.LongSupplier;

/** Gauge of a stage of the Load bean: the queue of one of its pools. */
class StageTask implements LongSupplier {

    private final Load load;
    private final ThreadPool pool;

    StageTask(Load load, ThreadPool pool) {
        this.load = load;
        this.pool = pool;
    }

    @Override
    public long getAsLong() {
        return pool.getQueueSize();
    }
}
