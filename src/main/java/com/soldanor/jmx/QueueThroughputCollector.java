package com.soldanor.jmx;

import com.soldanor.stats.ThroughputCollector;

/** Tasks per second leaving the queue in the pool of a ThreadPool bean. */
class QueueThroughputCollector extends ThroughputCollector {

    private final PoolStatsCollector source;

    QueueThroughputCollector(ThreadPool bean) {
        this.source = PoolStatsCollector.latestFor(bean);
    }

    @Override
    protected long count() {
        return source.count();
    }
}
