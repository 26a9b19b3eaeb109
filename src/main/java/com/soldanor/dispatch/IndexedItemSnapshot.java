/*
 * Holds one item's field values read from an indexed event, with one array slot per event index.
 * In eager mode, populate copies every named, non-null value into the array up front, and
 * getItemByName reads that slot directly. In lazy mode, getItemByName converts a value the first
 * time it is asked for and caches the result. The noValue marker records that a slot has nothing,
 * so the event is read only once per slot.
 */
package com.soldanor.dispatch;

import com.soldanor.subscription.ItemKey;
import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;

public class IndexedItemSnapshot extends BaseItemSnapshot {
    
    private final IndexedItemEvent event;
    /**
     * The array holds getMaximumIndex + 1 slots so that every index from 0 up to the maximum fits;
     * a maximum index of 4 gives 5 slots.
     */
    private final FieldValue[] values;

    public IndexedItemSnapshot(ItemKey itemKey, IndexedItemEvent event, 
            SnapshotContext context, long timestamp, boolean satisfied, Mode mode) {
        
        super(itemKey, timestamp, satisfied, mode, context);
        
        this.values = new FieldValue[event.getMaximumIndex() + 1];
        this.event = event;
    }

    @Override
    public void populate(boolean ref) {
        // In lazy mode nothing is copied here, because getItemByName fills slots on demand.
        if (!lazy) {
            for (int n = 0, notNull = event.getMaximumIndex(); n <= notNull; n++) {
                String name = event.getName(n);
                if (name != null) {
                    Object v = event.getValue(n);
                    // Slots skipped here stay null, and getItemByName returns that null as "no
                    // value".
                    if (v != null) {
                        values[n] = toFieldValue(v, name, ref);
                    }
                }
            }
        }
    }
    
    @Override
    public FieldValue getItemByName(String name) {
        int idx = event.getIndex(name);
        if (idx < 0) {
            return null;
        }
        if (lazy) {
            FieldValue v;
            // Locking on the array stops two threads from converting and writing the same slot at
            // the same time.
            synchronized (values) {
                v = values[idx];
                if (v == null) {
                    Object obj = event.getValue(idx);
                    v = obj == null ? noValue : toFieldValue(obj, name, false);
                    // toFieldValue can return null, so noValue is stored instead to mark the slot
                    // as already resolved.
                    if (v == null) {
                        v = noValue;
                    }
                    values[idx] = v;
                }
            }
            assert v != null;
            // noValue is only an internal marker; callers see null.
            return v == noValue ? null : v;
        } else {
            return values[idx];
        }
    }
    
    @Override
    public String toString() {
        return AbstractItemUpdater.describeIndexedEvent(event);
    }
}
