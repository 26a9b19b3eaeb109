package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;

/**
 * The lazy item snapshot (named ClearSnapshotTask in the first commit, a name the queue task
 * keeps): each field is converted on its first read, from its loader, and kept.
 */
final class LazyItemSnapshot extends ItemSnapshot {

    private final ValueLoader loader;

    LazyItemSnapshot(ItemKey itemKey, long timestamp, boolean satisfied, Mode mode, HashMap items,
            ValueLoader loader, SnapshotContext context, MapValueLoader unused) {
        super(itemKey, timestamp, satisfied, mode, items, context, unused);
        this.loader = loader;
    }

    @Override
    public void populate(boolean ref) {
    }

    @Override
    public FieldValue getItemByName(String name) {
        HashMap items = ItemSnapshot.getItems(this);
        FieldValue v;
        synchronized (items) {
            v = (FieldValue) items.get(name);
            if (v == null) {
                Object raw = loader.getValue(name);
                v = raw == null ? noValue : toFieldValue(raw, name, false);
                items.put(name, v);
            }
        }
        return v == noValue ? null : v;
    }
}
