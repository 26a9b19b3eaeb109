/*
 * When the collector finalizes this handle, it releases the handle's entry.
 */
package com.soldanor.cache;

final class FinalizingHandle extends EntryHandle {
    
    FinalizingHandle(DataCache it) {
        super(it, null);
    }

    @Override
    protected void finalize() {
        EntryHandle.getEntry(this).release();
    }
}
