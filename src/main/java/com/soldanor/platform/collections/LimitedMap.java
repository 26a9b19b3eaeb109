package com.soldanor.platform.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most {@code maxCapacity} entries: storing one more drops the eldest,
 * after {@link #onEvict} is told of it.
 */
public class LimitedMap<K, V> {

    private final int maxCapacity;
    private final LinkedHashMap<K, V> map;

    public LimitedMap(int initialCapacity, float loadFactor, int maxCapacity) {
        this.maxCapacity = maxCapacity;
        this.map = new LinkedHashMap<K, V>(initialCapacity, loadFactor, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() > LimitedMap.this.maxCapacity) {
                    onEvict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized V lookup(K key) {
        return map.get(key);
    }

    public synchronized void store(K key, V value) {
        map.put(key, value);
    }

    /** Removes and returns the entry of the key, or null. */
    public synchronized V take(K key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    /** Told of an entry dropped for room; nothing by default. */
    protected void onEvict(K key, V value) {
    }
}
