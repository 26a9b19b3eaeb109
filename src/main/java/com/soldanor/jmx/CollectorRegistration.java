package com.soldanor.jmx;

import com.soldanor.stats.SampleCollector;

import java.util.function.LongConsumer;

/** Records the extra delays of a performance collector into one of the Load bean's trackers. */
class CollectorRegistration implements LongConsumer {

    private final Load load;
    private final SampleCollector collector;

    CollectorRegistration(Load load, SampleCollector collector) {
        this.load = load;
        this.collector = collector;
    }

    @Override
    public void accept(long extraMillis) {
        collector.add(1, extraMillis);
    }
}
