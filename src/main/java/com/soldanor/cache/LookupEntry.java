/*
 * Holds an array of items under a key for its owning DataCache. release passes the entry to
 * EntryHandle.releaseEntry, and callers set link.
 */
package com.soldanor.cache;

import com.soldanor.values.Releasable;

class LookupEntry<T> implements Releasable {
    
    public final DataCache<T> owner;
    public final T[] items;
    public final String key;
    
    public Link link;
    
    public LookupEntry(T[] items, DataCache<T> owner, String key) { 
        this.items = items;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void release() {
        EntryHandle.releaseEntry(this);
    }
}
