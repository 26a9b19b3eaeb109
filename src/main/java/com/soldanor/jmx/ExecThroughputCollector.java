package com.soldanor.jmx;

import com.soldanor.stats.ThroughputCollector;

/** Tasks per second run to their end in the pool of a ThreadPool bean. */
class ExecThroughputCollector extends ThroughputCollector {

    private final PoolStatsCollector source;

    ExecThroughputCollector(ThreadPool bean) {
        this.source = PoolStatsCollector.latestFor(bean);
    }

    @Override
    protected long count() {
        return source.count();
    }
}
