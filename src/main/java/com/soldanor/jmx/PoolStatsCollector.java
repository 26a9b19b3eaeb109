package com.soldanor.jmx;

import com.soldanor.stats.StatsBucket;
import com.soldanor.values.pool.QueueCollector;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Records a pool's per-task times into a ThreadPool bean's bucket, and counts the tasks. */
class PoolStatsCollector implements QueueCollector {

    private static final Map<ThreadPool, PoolStatsCollector> latest = new WeakHashMap<>();

    private final StatsBucket bucket;
    private final AtomicLong count = new AtomicLong();

    PoolStatsCollector(ThreadPool bean, StatsBucket bucket) {
        this.bucket = bucket;
        synchronized (latest) {
            latest.put(bean, this);
        }
    }

    /** The collector last made for the bean. */
    static PoolStatsCollector latestFor(ThreadPool bean) {
        synchronized (latest) {
            return latest.get(bean);
        }
    }

    @Override
    public void record(long millis) {
        bucket.add(1, millis);
        count.incrementAndGet();
    }

    long count() {
        return count.get();
    }
}
