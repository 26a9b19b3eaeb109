/*
 * Wraps a size-limited map of cache entries keyed by string. Entries are stored and looked up by
 * key, and getLimit takes an entry out by item name and returns its state.
 */
package com.soldanor.dispatch;

import com.soldanor.platform.collections.LimitedMap;

public class ItemCache {
    private final LimitedMap<String, CacheEntry> cache;
    
    public ItemCache(int initialCapacity, float loadFactor, int maxCapacity) {
        // The map is given this cache as well as its sizing parameters.
        cache = new ItemCacheMap(this, initialCapacity, loadFactor, maxCapacity);
    }
    
    public CacheEntry getEntry(String key) {
        return cache.lookup(key);
    }
    
    public void putEntry(String key, CacheEntry entry) {
        cache.store(key, entry);
    }

    public ItemState getLimit(String itemName) {
        // When no entry exists for the name, the method returns null instead of a state.
        CacheEntry entry = cache.take(itemName);
        return (entry == null) ? null : entry.state;
    }
}
