package com.soldanor.dispatch;

/** An entry of the {@link ItemCache}: the state of one item. */
public class CacheEntry {

    public final ItemState state;

    public CacheEntry(ItemState state) {
        this.state = state;
    }
}
