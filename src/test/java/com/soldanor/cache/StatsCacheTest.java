/*
 * Tests three caches that hand out elements by size. The default cache returns the smallest stored
 * element whose size fits a request and keeps counters. The bucketed cache files each element
 * under a size class, so it serves only requests that class covers. The counting cache replaces
 * its overflow store once past capacity and keeps every entry, in order. The counting test joins
 * the Drain threads before it checks anything.
 */
package com.soldanor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.init.Resolver;
import org.junit.jupiter.api.Test;

class StatsCacheTest {

    @Test
    void defaultCacheHandsOutTheSmallestFittingElementAndCounts() {
        StatsCache<String> cache = StatsCache.create(true);
        assertTrue(cache instanceof WrappingCache);
        cache.put("s10", 10);
        cache.put("s20", 20);
        cache.put("s30", 30);

        // A request for 15 skips s10 and takes s20, the smallest element of at least 15; a request
        // for 30 then takes s30 exactly.
        assertEquals("s20", cache.takeAt(15));
        assertEquals("s30", cache.takeAt(30));
        // Only s10 is left, and it is smaller than 31, so this request is expected to return null.
        assertNull(cache.takeAt(31));
        assertEquals("s10", cache.take());

        // These are the counters expected after three puts, three takeAt calls (one of which
        // returned null) and one take; the cache ends empty.
        CacheStats stats = cache.getStats();
        assertEquals(3, stats.hits.get());
        assertEquals(0, stats.misses.get());
        assertEquals(1, stats.served.get());
        assertEquals(2, stats.pending);
        assertEquals(1, stats.failures);
        assertEquals(0, cache.count());
    }

    @Test
    void bucketedCacheFilesAnElementUnderTheClassThatHoldsIt() {
        BucketedCache<String> cache = new BucketedCache<String>(true);
        // 48 is itself a bound, so s48 can serve a request for exactly 48.
        assertTrue(cache.put("s48", 48));
        assertSame("s48", cache.takeAt(48));

        // 40 lies between the bounds 32 and 48: it must not serve a request for 48
        assertTrue(cache.put("s40", 40));
        assertNull(cache.takeAt(48));
        // The element is found under the lower bound 32 that holds it.
        assertSame("s40", cache.takeAt(32));

        assertTrue(cache.put("huge", Integer.MAX_VALUE)); // above the last bound
        assertFalse(cache.put("tiny", 8));                 // below the first bound
        assertEquals(3, cache.getStats().hits.get());
        assertEquals(1, cache.getStats().misses.get());
        // Only huge remains: s48 and s40 were taken, and tiny was refused.
        assertEquals(1, cache.count());
    }

    @Test
    void countingCacheRotatesPastCapacityWithoutLosingEntries() throws Exception {
        CountingCache<SizedEntry<String>> queue =
            new CountingCache<SizedEntry<String>>(3, Resolver.create("", "", ""));
        // Keeps the overflow store in use before any offer, to show that five offers against
        // capacity 3 replace it.
        OverflowCache<?> first = CountingCache.getCurrent(queue);
        for (int i = 1; i <= 5; i++) {
            queue.offer(new SizedEntry<String>("e" + i, i * 10));
        }
        // Joins every live Drain thread, for up to five seconds each, so work started by the
        // offers has finished before the checks.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Drain) t.join(5000);
        }

        assertNotSame(first, CountingCache.getCurrent(queue));
        assertEquals(5, queue.size());
        // A probe of size 25 is expected to find e3, sized 30, and remove it; polling then returns
        // the other four in order, and then null.
        assertEquals("e3", SizedEntry.getValue(queue.lookup(new SizedEntry<String>(25))));
        for (int i = 1; i <= 5; i++) {
            if (i != 3) assertEquals("e" + i, SizedEntry.getValue(queue.pollFirst()));
        }
        assertNull(queue.pollFirst());
    }
}
