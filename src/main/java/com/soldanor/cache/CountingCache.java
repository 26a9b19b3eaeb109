/*
 * Wraps an OverflowCache and counts successful offers; when the count reaches the capacity, rotate
 * starts a Drain thread on this cache. Reads and polls go to whichever OverflowCache current
 * holds. The static helpers let Drain read the resolver, the count and the current cache, and swap
 * in a new cache; the volatile field makes such a swap visible to other threads.
 */
package com.soldanor.cache;

import com.soldanor.init.Resolver;
import com.soldanor.init.StartupGuard;
import java.util.concurrent.atomic.AtomicLong;

public class CountingCache<B> implements SortedQueue<B> {

    private volatile OverflowCache<B> current;
    private final long capacity;
    private final AtomicLong insertCount;
    private final Resolver resolver;
    
    public CountingCache(long limit, Resolver resolver) {
        capacity = limit;
        current = new OverflowCache<B>();
        insertCount = new AtomicLong(0L);
        this.resolver = resolver;
    }

    @Override
    public boolean offer(B el) {
        
        StartupGuard[] guards = CacheStats.getSentinel();
        
        boolean b = current.offer(el);
        
        if (b) {
            // The test is for equality, so only the offer that brings the count exactly to
            // capacity starts a Drain. The count is not reset here.
            if (insertCount.incrementAndGet() == capacity) {
                rotate();
            }
            if (guards == null) return b;
        }
        
        assert false; // reached only when the offer was rejected
        
        return b;
    }

    @Override
    public B pollLast() {
        return current.pollLast();
    }

    @Override
    public B pollFirst() {
        return current.pollFirst();
    }
    
    @Override
    public B lookup(B el) {
        return current.lookup(el);
    }

    @Override
    public int size() {
        return current.size();
    }

    private void rotate() {
        Drain d = new Drain(this);
        d.start();
    }
    
    // helper
    
    static Resolver getResolver(CountingCache cache) {
        return cache.resolver;
    }
    
    static OverflowCache getCurrent(CountingCache cache) {
        return cache.current;
    }
    
    static OverflowCache setCurrent(CountingCache cache, OverflowCache neo) {
        return cache.current = neo;
    }
    
    static AtomicLong getInsertCount(CountingCache cache) {
        return cache.insertCount;
    }
}
