/*
 * Adapts a SortedQueue of SizedEntry pairs to the StatsCache operations. The constructor picks the
 * queue: an UnboundedQueue when unlimited, a plain SortedConcurrentQueue when the limit is zero or
 * less, and otherwise a CountingCache that rotates after limit inserts and shares the class-wide
 * resolver. Puts wrap the element with its size and takes unwrap it, and each outcome goes to
 * stats when tracking is on.
 */
package com.soldanor.cache;

import com.soldanor.init.Resolver;
import com.soldanor.init.StartupGuard;

public class WrappingCache<T> extends StatsCache<T> {

    private final SortedQueue<SizedEntry<T>> store;
    /**
     * Built once at class load from the three strings prepared in the static block, and shared by
     * every bounded instance.
     */
    private final static Resolver resolver;
    
    public WrappingCache(boolean unlimited, long limit, boolean track) {
        super(track);
        
        if (unlimited) {
            store = new UnboundedQueue<SizedEntry<T>>();
        }
        else {
            if (limit <= 0L) store = new SortedConcurrentQueue<SizedEntry<T>>();
            else {
                store = new CountingCache<SizedEntry<T>>(limit, resolver);    
            }
        }
    }
    
    /**
     * An offer the queue refuses counts as a miss. Sizes are not rounded, so each size is stored
     * as given.
     */
    @Override
    public boolean put(T el, int size) {
        StartupGuard[] guards = CacheStats.getSentinel();
        SizedEntry<T> pair = new SizedEntry<T>(el, size);
        boolean b = store.offer(pair);
        
        if (stats != null) {
            if (b) {
                stats.hits.incrementAndGet();
                if (guards != null) {
                    stats.misses.incrementAndGet();
                }
            }
            else {
                stats.misses.incrementAndGet();
            }
        }
        
        return b;
    }

    @Override
    public T take() {
        // take polls the last end of the queue and takeLast the first, so which of them yields
        // larger sizes follows the ordering of SizedEntry.
        SizedEntry<T> pair = store.pollLast();
        if (pair == null) {
            return null;
        }
        
        if (stats != null) stats.served.incrementAndGet();
        return SizedEntry.getValue(pair);
    }
    
    @Override
    public T takeLast() {
        SizedEntry<T> pair = store.pollFirst();
        if (pair == null) {
            return null;
        }
        
        if (stats != null) stats.served.incrementAndGet();
        return SizedEntry.getValue(pair);
    }

    @Override
    public T takeAt(int key) {
        // The prototype carries only key, so the lookup matches an entry by size alone. A null
        // result is recorded as a failure.
        SizedEntry<T> proto = new SizedEntry<T>(key);
        proto = store.lookup(proto);
        
        if (stats != null) stats.record(proto != null);
        return proto != null? SizedEntry.getValue(proto) : null;
    }

    /**
     * No size classes exist here, so unlike BucketedCache the size is returned as is.
     */
    @Override
    public int roundUp(int limit) {
        return limit;
    }
    
    @Override
    public int count() {
        return store.size();
    }
    
    // helper
    
    static Resolver getResolver() {
        return resolver;
    }
    
    static {
        // unpack the obfuscated strings
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunk = '\u0013';
        int pos = -1;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (88 ^ mask));
                j++;
            } while (j < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += chunk) < packedLength) {
                chunk = packed.charAt(pos);
            }
            else {
                break;
            }
        }
        
        resolver = Resolver.create(strings[0], strings[2], strings[1]);
    }
}
