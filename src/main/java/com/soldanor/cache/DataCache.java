package com.soldanor.cache;

import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;

/**
 * The owner of cached lookup entries. Its lock guards them; its statistics are sampled by
 * {@link SampleTask} at a rate that follows the level of its log.
 */
class DataCache<T> {

    private static final Logger LOG = Logger.getLogger(DataCache.class.getName());

    private final Object lock = new Object();

    static Object getLock(DataCache<?> cache) {
        return cache.lock;
    }

    /** Trace on the log samples every second, debug every 10 s, else every 100 s. */
    static Sampling getSampling() {
        if (LOG.isTraceEnabled()) return Sampling.FINE;
        if (LOG.isDebugEnabled()) return Sampling.MEDIUM;
        return Sampling.COARSE;
    }

    /** Logs the counters and the size range since the last sample, then starts a new range. */
    static void collectStats(DataCache<?> cache, Object lock, CacheStats stats, Sampling sampling) {
        synchronized (stats) {
            int size = stats.initialSize + stats.hits.get() - stats.served.get() - stats.pending;
            if (LOG.isEnabled(sampling.level)) {
                LOG.log(sampling.level, "cache size " + size + " (min " + stats.minSize + ", max "
                    + stats.maxSize + "), put " + stats.hits.get() + ", refused " + stats.misses.get()
                    + ", taken " + stats.served.get() + ", found " + stats.pending
                    + ", not found " + stats.failures);
            }
            stats.minSize = size;
            stats.maxSize = size;
        }
    }

    /** How often the statistics are sampled. */
    enum Sampling {
        FINE(LogLevel.TRACE), MEDIUM(LogLevel.DEBUG), COARSE(LogLevel.INFO);

        final LogLevel level;

        Sampling(LogLevel level) {
            this.level = level;
        }

        boolean isFine() {
            return this == FINE;
        }

        boolean isMedium() {
            return this == MEDIUM;
        }
    }
}
