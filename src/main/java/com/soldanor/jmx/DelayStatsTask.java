package com.soldanor.jmx;

import com.soldanor.values.pool.PerformanceCollector;

import java.util.function.LongSupplier;

/** Gauge of the Load bean: the last extra delay one performance collector measured. */
class DelayStatsTask implements LongSupplier {

    private final Load load;
    private final PerformanceCollector collector;

    DelayStatsTask(Load load, PerformanceCollector collector) {
        this.load = load;
        this.collector = collector;
    }

    @Override
    public long getAsLong() {
        return collector.getDelayMillis();
    }
}
