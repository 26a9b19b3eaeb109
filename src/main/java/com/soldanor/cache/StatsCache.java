/*
 * Abstract base for caches that hold elements keyed by an integer size and count their traffic.
 * Loading the class reads three settings, and create uses them to pick an implementation:
 * BucketedCache when the bucketed flag is set, otherwise an unlimited WrappingCache, otherwise a
 * WrappingCache bounded by the default capacity. Passing track gives the instance a CacheStats
 * that subclasses update on puts and takes; without it, stats stays null and every update is
 * skipped.
 */
package com.soldanor.cache;

import com.soldanor.init.Config;

public abstract class StatsCache<T> {

    private static final boolean useBucketed;
    private static final boolean useUnbounded;
    private static final long defaultCapacity;
    
    static {
        // unpack the obfuscated strings
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunk = '\u0018';
        int pos = -1;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (56 ^ mask));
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
        useBucketed = Config.getBoolean(strings[0], "", false);
        useUnbounded = Config.getBoolean(strings[1], "", false);
        defaultCapacity = Config.getLong(strings[2], 0L);
    }
    
    /**
     * The bucketed flag wins when both flags are set. The bounded branch passes defaultCapacity,
     * and WrappingCache uses a plain sorted queue with no count when that value is zero or less.
     */
    public static <T> StatsCache<T> create(boolean track) {
        if (useBucketed) {
            return new BucketedCache<T>(track);
        }
        else if (useUnbounded) {
            return new WrappingCache<T>(true, 0L, track);
        }
        else {
            return new WrappingCache<T>(false, defaultCapacity, track);    
        }
    }
    
    protected final CacheStats stats;
    
    protected StatsCache(boolean track) {
        if (track) {
            this.stats = new CacheStats();
        }
        else {
            this.stats = null;
        }
    }
    
    public CacheStats getStats() {
        return this.stats;
    }
    
    /**
     * Implementations return whether the element was accepted. BucketedCache rejects sizes below
     * its smallest class.
     */
    public abstract boolean put(T el, int size);
    
    public abstract T take();
    
    public abstract T takeLast();
    
    /**
     * BucketedCache returns an element of size at least key, while WrappingCache looks key up in
     * its queue.
     */
    public abstract T takeAt(int key);
    
    /**
     * Round the given size up to the bound of its size class, if such
     * a class exists.
     * 
     * @return the rounded size, or limit itself otherwise
     */
    public abstract int roundUp(int limit);
    
    public abstract int count();
}
