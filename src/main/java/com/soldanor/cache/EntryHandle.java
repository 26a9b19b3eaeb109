package com.soldanor.cache;

import com.soldanor.values.Releasable;

/** A handle on an entry of a {@link DataCache}; the entry is given back through it. */
class EntryHandle {

    private final Releasable entry;

    /**
     * @param owner the cache that holds the entry (the entry names it too)
     * @param entry the entry, or null if the handle holds none
     */
    EntryHandle(DataCache<?> owner, Releasable entry) {
        this.entry = entry;
    }

    static Releasable getEntry(EntryHandle handle) {
        return handle.entry;
    }

    /** Unlinks the entry from its owner's chain, under the owner's lock. */
    static void releaseEntry(LookupEntry<?> entry) {
        synchronized (DataCache.getLock(entry.owner)) {
            entry.link = null;
        }
    }
}
