/*
 * Counts how many times each snapshot listener is registered, using a concurrent map from listener
 * to count. increment and decrement change a count under a lock on the listener itself, and an
 * entry is removed when its count drops from one. notifyItems sends a snapshot once to each
 * listener, whatever its count. The flag methods add up counts or collect names for listeners
 * whose flag matches. The load factor comes from configuration, read once in the static block.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Config;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemRefCounter {
    
    private final ConcurrentHashMap<SnapshotListener, Integer> refCounts;
    /**
     * A shared boxed 1 is used for a listener's first registration.
     */
    private static final Integer ONE = 1;

    private static final double loadFactor;
    private static final int initialCapacity;
    
    public ItemRefCounter(int maxSize) {
        // The capacity is at least 16: maxSize 4 gives 16, and maxSize 100 gives 100.
        final int initialCapacity =  maxSize < 16 ? 16 : maxSize;
        refCounts = new ConcurrentHashMap<SnapshotListener, Integer>(
                initialCapacity, (float) ItemRefCounter.loadFactor);
    }
    
    public void increment(SnapshotListener key) {
        // Locking on the listener makes the get-then-put pair atomic for that key, while different
        // listeners do not block each other.
        synchronized (key) {
            final Integer oldCount = refCounts.get(key);
            if (oldCount != null) {
                refCounts.put(key, oldCount.intValue() + 1);
            } else {
                refCounts.put(key, ONE);
            }
        }
    }
    
    public boolean decrement(SnapshotListener key) {
        synchronized (key) {
            final Integer oldCount = refCounts.get(key);
            // A listener that is not registered gives false and leaves the map unchanged.
            if (oldCount == null) {
                return false;
            }
            int n = oldCount.intValue();
            // Removing the entry at one, instead of storing zero, keeps isEmpty and the iterations
            // limited to listeners with a positive count.
            if (n == 1) {
                refCounts.remove(key);
            } else {
                refCounts.put(key, n - 1);
            }
            return true;
        }
    }
    
    public int notifyItems(Snapshot snapshot) {
        int n = 0;
        // The key-set iteration is weakly consistent, so listeners added or removed during the
        // loop may or may not be notified. The result counts distinct listeners, not references.
        for (SnapshotListener key: refCounts.keySet()) {
            key.onSnapshot(snapshot);
            n++;
        }
        return n;
    }
    
    public boolean isEmpty() {
        return refCounts.isEmpty();
    }

    public int countByFlag(boolean flag) {
        int n = 0;
        for (Map.Entry<SnapshotListener, Integer> e: refCounts.entrySet()) {
            if (flag == e.getKey().isFlagged()) {
                // This adds reference counts, so a matching listener registered three times adds
                // 3.
                n += e.getValue();
            }
        }
        return n;
    }

    public ArrayList<String> namesByFlag(boolean flag) {
        final ArrayList<String> names = new ArrayList<String>(
                refCounts.size() + (refCounts.size() / 10)
        );
        for (SnapshotListener key: refCounts.keySet()) {
            if (flag == key.isFlagged()) {
                names.add(key.getName());
            }
        }
        return names;
    }

    /*
     * Splits the length-prefixed segments of data, unmasks each one and
     * stores them in out in order.
     */
    private static void unmask(String data, int firstLength, int seed, String[] out) {
        final int[] mask = {36, 63, 40, 107, 55, 61, 126};
        int pos = 0;
        int length = firstLength;
        int offset = 0;
        while (data.length() > 0) {
            char[] chars = data.substring(offset, offset + length).toCharArray();
            int k = 0;
            do {
                // Each char is XORed with the seed combined with the mask entry at its position
                // mod 7.
                chars[k] = (char) (chars[k] ^ (seed ^ mask[k % 7]));
                k++;
            } while (k < chars.length);
            out[pos++] = new String(chars).intern();
            offset += length;
            if (offset >= data.length()) {
                return;
            }
            // The char after each segment holds the length of the next segment.
            length = data.charAt(offset);
            offset++;
        }
    }
    
    static {
        // The key names start empty and are filled by unmask. The load factor defaults to 0.75
        // when the configuration has no value.
        String[] names = new String[2];
        java.util.Arrays.fill(names, "");
        unmask("", 29, 40, names);
        loadFactor = Config.getDouble(names[1], 0.75);
        initialCapacity = Config.getInt(names[0], 16);
    }

}
