/*
 * Converts a map-backed snapshot's raw values into field values in place, all at once when
 * populated.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;
import java.util.Map;

/** The eager map snapshot whose fields need no index order: values are converted one by one. */
final class DefaultMapItemSnapshot extends ItemSnapshot {

    DefaultMapItemSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, HashMap items,
            SnapshotContext context) {
        super(itemKey, ts, satisfied, mode, items, context, null);
    }

    @Override
    public void populate(boolean ref) {
        HashMap items = ItemSnapshot.getItems(this);
        // The raw values are copied out first, so the loop does not iterate over the map that it
        // clears.
        Map raw = new HashMap(items);
        items.clear();
        for (Object e : raw.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            ItemSnapshot.setValue(this, (String) entry.getKey(), entry.getValue(), ref);
        }
    }
}
