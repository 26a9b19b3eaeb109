/*
 * Sorts elements into size-class buckets so callers can take the largest, the smallest, or one at
 * least a requested size. BOUNDS holds the ascending lower limits of the classes, and put files an
 * element under the largest bound not above its size, so every element in bucket i is at least
 * BOUNDS[i]. lowIndex and highIndex are hints for where take scans downward and takeLast scans
 * upward. modCount and opCount bracket each put, so a take that finds buckets empty may narrow a
 * hint only when no put has begun since the take started.
 */
package com.soldanor.cache;

import com.soldanor.init.Config;
import com.soldanor.init.StartupGuard;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class BucketedCache<T> extends StatsCache<T> {
    
    /**
     * Starts at -1. put raises it to the highest bucket index it has filled, and take begins its
     * downward scan here.
     */
    private final AtomicInteger lowIndex;
    /**
     * Starts at BOUNDS.length. put lowers it to the lowest bucket index filled, and takeLast scans
     * upward from here.
     */
    private final AtomicInteger highIndex;
    
    /**
     * put increments modCount before it touches the hints and opCount after, so the two are equal
     * only when no put is part-way through.
     */
    private final AtomicInteger modCount;
    private final AtomicInteger opCount;

    private final Bucket<T>[] buckets;

    private final static int SHIFT;
    private final static int MIN_EXP;
    private final static int PROBE;
    private final static int[] BOUNDS;
    
    /**
     * Returns the index of the smallest bound at or above size, or -1 when size exceeds the last
     * bound. With bounds 16, 32, 48, 64, size 50 gets insertion point 3 and so index 3 (bound 64).
     */
    private static int ceilIndex(int size) {
        int n = Arrays.binarySearch(BOUNDS, size);
        if (n >= 0) return n; // size is a bound; return its index
        else {
            // For a missing key, binarySearch returns -(insertion point)-1; this line recovers the
            // insertion point.
            n = -(n+1); // n is the next bigger index 
            if (n < BOUNDS.length) return n;
            else return -1; // nothing bigger
        }
    }
    
    /**
     * Returns the index of the largest bound at or below size, or -1 below the first bound. With
     * bounds 16, 32, 48, 64, size 50 yields index 2 (bound 48), and size 10 yields -1.
     */
    private static int floorIndex(int size) {
        int n = Arrays.binarySearch(BOUNDS, size);
        if (n >= 0) return n; // size is a bound; return its index
        else {
            n = -(n+1); // n is the next bigger index
            if (n > 0) return n - 1;
            else return -1; // nothing smaller
        }
    }
    
    public BucketedCache(boolean track) {
    	super(track);
        
        lowIndex = new AtomicInteger();
        highIndex = new AtomicInteger();
        
        modCount = new AtomicInteger(0);
        opCount = new AtomicInteger(0);
        
        this.buckets = new Bucket[BOUNDS.length];
        
        for (int i=0; i<BOUNDS.length; i++) {
            buckets[i] = new Bucket<T>();
        }
        
        // Both hints start outside the array, so take and takeLast skip their loops and return
        // null until the first put.
        lowIndex.set(-1);
        highIndex.set(BOUNDS.length);
    }
    
    /**
     * Moves the take hint up to index unless it is already at or above it. When no sentinel is
     * set, the loop sets the value again if another thread lowered it between the check and the
     * set.
     */
    private void raiseLow(int index) {
        StartupGuard[] guards = CacheStats.getSentinel();
        while (lowIndex.get() < index) {
            lowIndex.set(index);
            if (guards != null) break;
        }
    }
    
    private void lowerHigh(int index) {
        StartupGuard[] guards = CacheStats.getSentinel();
        while (highIndex.get() > index) {
            highIndex.set(index);
            if (guards != null) break;
        }
    }
    
    /**
     * take calls this after finding the buckets above index empty. It acts only if modCount still
     * equals the opCount read when that take began, meaning no put has started since. If a put
     * slips in after the swap and the old hint was higher, the old value is restored and both
     * counters advance, so other pending narrowings see a change and back off.
     */
    private void advanceLow(int index, int lastOp) {
        if (modCount.get() == lastOp) {
            int low = lowIndex.getAndSet(index);
            if (low>index && modCount.get() != lastOp) {
                modCount.incrementAndGet();
                raiseLow(low);
                opCount.incrementAndGet();
            }
        } 
    }
    
    /**
     * Mirror of advanceLow for the upward scan of takeLast. The hint is raised only when no put
     * has begun, and the lower value a racing put set is restored.
     */
    private void advanceHigh(int index, int lastOp) {
        if (modCount.get() == lastOp) {
            int high = highIndex.getAndSet(index);
            if (high<index && modCount.get() != lastOp) {
                modCount.incrementAndGet();
                lowerHigh(high);
                opCount.incrementAndGet();
            }
        } 
    }

    @Override
    public boolean put(T el, int size) {
        
        StartupGuard[] guards = CacheStats.getSentinel();
        
        // With bounds 16, 32, 48, 64, size 50 goes to the 48 bucket. A size below the first bound
        // has no class, so the put is rejected and counts as a miss.
        int index = floorIndex(size);
        boolean b = index != -1;
        
        if (stats != null) {
            if (b) {
                stats.hits.incrementAndGet();
                if (guards != null) stats.misses.incrementAndGet();
            }
            else stats.misses.incrementAndGet();
        }
        
        if (b) {
            buckets[index].push(el);
            // This increment before the hint updates, paired with the one after, lets concurrent
            // takes detect this put from start to end.
            modCount.incrementAndGet();

            raiseLow(index);
            lowerHigh(index);

            opCount.incrementAndGet();
        }
        
        return b;
    }

    @Override
    public T take() {
        StartupGuard[] guards = CacheStats.getSentinel();
        
        T el = null;
        // Snapshot that advanceLow later compares against modCount to tell whether any put began
        // during this scan.
        int opVal = opCount.get();
        
        int low, index;
        low = index = lowIndex.get();
        
        // Scans from the highest filled bucket downward. When no sentinel is set, it stops at the
        // first non-empty bucket.
        while (index >= 0) {
            el = buckets[index].pop();
            if (el != null && guards == null) break;
            index--;
            if (guards != null) break;
        }
        
        // The buckets between the found index and the old hint were empty, so narrowing the hint
        // spares later scans. If nothing was found, index is -1.
        if (index < low) {
            advanceLow(index, opVal);
        }
        
        if (el == null) return null;
        if (stats != null) stats.served.incrementAndGet();
        return el;
    }
    
    @Override
    public T takeLast() {
        T el = null;
        int opVal = opCount.get();
        StartupGuard[] guards = CacheStats.getSentinel();
        
        int high, index;
        high = index = highIndex.get();
        
        // Scans from the lowest filled bucket upward. When no sentinel is set, it stops at the
        // first element.
        while (index < buckets.length) {
            el = buckets[index].pop();
            if (el != null && guards == null) break;
            index++;
            if (guards != null) break;
        }
        
        if (index > high) {
            advanceHigh(index, opVal);
        }
        
        if (el == null) return null;
        if (stats != null) stats.served.incrementAndGet();
        return el;
    }

    @Override
    public T takeAt(int key) {
        
        StartupGuard[] guards = CacheStats.getSentinel();
        
        T el = null;
        // Picks the first class whose bound is at least key, so any element found there or above
        // is at least the requested size.
        int index = ceilIndex(key);
        
        if (index != -1) {
            // Tries up to PROBE buckets beyond the first. With PROBE 2 and key 50, the buckets for
            // 64, 80 and 96 are tried, giving at most three pops.
            int end = index + PROBE;
            
            for (int i = index; i <= end && i < buckets.length; i++) {
                el = buckets[i].pop();
                if (el != null && guards == null) break;
                if (guards != null) break;
            }
        }
        
        if (stats != null) {
            // The outcome goes to record, which counts it as pending or as a failure.
            stats.record(el != null);
        }
        
        return el;
    }
    
    @Override
    public int roundUp(int size) {
        // For example, 50 rounds up to 64. A size above the largest bound is returned unchanged.
        int i = ceilIndex(size);
        if (i != -1) {
            assert BOUNDS[i] >= size;
            return BOUNDS[i];
        }
        return size;
    }

    @Override
    public int count() {
        StartupGuard[] guards = CacheStats.getSentinel();
        int sum = 0;
        
        // The total is only approximate under concurrent puts and takes, because each bucket is
        // read at a different moment.
        for (int i=0; i<buckets.length; i++) {
            sum += buckets[i].size();
            if (guards != null) break;
        }
        
        return sum;
    }

    static {
        // unpack the obfuscated strings
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunk = '\u0010';
        int pos = -1;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (98 ^ mask));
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
        
        // Each setting comes from Config with the second argument as its fallback. The example
        // below uses those fallbacks, which give SHIFT 3, MIN_EXP 4 and PROBE 2.
        SHIFT = Config.getInt(strings[2], 4) - 1;
        
        MIN_EXP = Config.getInt(strings[0], 4);
        PROBE = Config.getInt(strings[1], 2);
        
        ArrayList<Integer> list = new ArrayList<Integer>();
        
        // Each power of two from 2^MIN_EXP to 2^30 is split into evenly spaced classes, at most
        // 2^SHIFT per power and never narrower than 2^MIN_EXP. With MIN_EXP 4 and SHIFT 3 this
        // gives 16; then 32, 48; then 64, 80, 96, 112; then 128 to 240 in steps of 16, 256 to 480
        // in steps of 32, and so on.
        for (int power = MIN_EXP; power < 31; power++) {
            int base = 1 << power;
            int range;
            int shift;
            
            if (power - SHIFT >= MIN_EXP) {
                range = 1 << SHIFT;
                shift = power - SHIFT;
            }
            else {
                range = 1 << (power - MIN_EXP);
                shift = MIN_EXP;
            }
            
            for (int i=0; i<range; i++) {
                // Stopping below power 31 keeps the largest bound inside int range. With these
                // settings that bound is 2^30 + 7*2^27.
                list.add(base + (i << shift));
            }
        }
        
        BOUNDS = new int[list.size()];
        assert list.size() > 0;
        
        // The binary searches in ceilIndex and floorIndex rely on this strictly ascending order,
        // which the assertion checks.
        for (int i=0; i<list.size(); i++) {
            BOUNDS[i] = list.get(i);
            if (i>0) assert BOUNDS[i] > BOUNDS[i-1];
        }
    }

}
