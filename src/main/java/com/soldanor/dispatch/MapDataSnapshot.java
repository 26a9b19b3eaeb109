/*
 * Holds a map of field values that a data adapter sent for an item and copies it into the snapshot
 * on demand: populate walks every entry and stores each value under its key.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;
import java.util.Map;

/** The eager snapshot of a map a data adapter sent. */
final class MapDataSnapshot extends ItemSnapshot {

    private final Map itemsData;

    MapDataSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, HashMap items,
            SnapshotContext context, Map itemsData) {
        // The last argument is passed as null, because populate loads the values straight from the
        // map.
        super(itemKey, ts, satisfied, mode, items, context, null);
        this.itemsData = itemsData;
    }

    @Override
    public void populate(boolean ref) {
        // Each key becomes its text form through String.valueOf, so a non-string key such as 7 is
        // stored as "7".
        for (Object e : itemsData.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            ItemSnapshot.setValue(this, String.valueOf(entry.getKey()), entry.getValue(), ref);
        }
    }
}
