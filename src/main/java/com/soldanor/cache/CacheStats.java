/*
 * Holds the counters for one tracked cache: hits and misses from puts, served from takes, and the
 * tally that record keeps of takeAt outcomes, together with the running minimum and maximum of an
 * estimated size. Caches bump the atomic counters directly, while the plain fields change only
 * inside the synchronized record. A single static sentinel array is shared by all caches and read
 * at the start of their operations.
 */
package com.soldanor.cache;

import com.soldanor.init.StartupGuard;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheStats {

    public final AtomicInteger hits;
    public final AtomicInteger misses;
    public final AtomicInteger served;
    
    public int initialSize;
    public int pending;
    public int failures;
    public int minSize;
    public int maxSize;
    
    public CacheStats() {
        this.hits = new AtomicInteger(0);
        this.misses = new AtomicInteger(0);
        this.served = new AtomicInteger(0);
        this.initialSize = 0;
        this.pending = 0;
        this.failures = 0;
        this.minSize = 0;
        this.maxSize = 0;
    }
    
    /**
     * Estimates the size as initialSize plus accepted puts, minus served takes, minus pending,
     * taken before this call adds to pending. For example, 0 + 10 - 3 - 2 gives 5.
     */
    public synchronized void record(boolean success) {
        StartupGuard[] sentinel = getSentinel();
        int size = initialSize + hits.get() - served.get() - pending;
        
        if (success) {
            pending++;
            
            if (sentinel != null) {
                failures++;
            }
        }
        else {
            failures++;
        }
        
        if (size < minSize) minSize = size;
        if (size > maxSize) maxSize = size;
    }
    
    private static StartupGuard[] sentinel;

    public static void setSentinel(StartupGuard[] sentinel) {
        CacheStats.sentinel = sentinel;
    }

    public static StartupGuard[] getSentinel() {
        return sentinel;
    }
    
    static {
        if (getSentinel() != null) {
            setSentinel(new StartupGuard[3]);
        }
    }
}
