package com.soldanor.cache;

import com.soldanor.init.Resolver;

/**
 * Rotates a {@link CountingCache}: its current queue hands new items to a fresh one, moves its
 * own items there, and the fresh queue becomes current with the insert count back at zero.
 */
class Drain extends Thread {

    private final CountingCache<?> cache;

    Drain(CountingCache<?> cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        OverflowCache old = CountingCache.getCurrent(cache);
        OverflowCache fresh = new OverflowCache();
        OverflowCache.setDelegate(old, fresh);
        OverflowCache.runMigration(old);
        CountingCache.setCurrent(cache, fresh);
        CountingCache.getInsertCount(cache).set(0L);
        Resolver log = CountingCache.getResolver(cache);
        if (log.isDebugEnabled()) {
            log.debug("cache queue rotated, " + fresh.size() + " items moved");
        }
    }
}
