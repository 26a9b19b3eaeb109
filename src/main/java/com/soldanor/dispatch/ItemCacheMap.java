package com.soldanor.dispatch;

import com.soldanor.platform.collections.LimitedMap;

/** The bounded map of an {@link ItemCache}: an item dropped for room is closed. */
class ItemCacheMap extends LimitedMap<String, CacheEntry> {

    private final ItemCache owner;

    ItemCacheMap(ItemCache owner, int initialCapacity, float loadFactor, int maxCapacity) {
        super(initialCapacity, loadFactor, maxCapacity);
        this.owner = owner;
    }

    @Override
    protected void onEvict(String key, CacheEntry entry) {
        entry.state.close();
    }
}
