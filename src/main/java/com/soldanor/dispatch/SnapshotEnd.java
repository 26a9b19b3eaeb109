/*
 * A marker event with no field data. Any field name reads as one shared empty value, and the event
 * reports itself as part of the snapshot. Its log text names the item when one is given.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;
import com.soldanor.subscription.ItemKey;

/** The end of an item's snapshot: updates after it are real-time ones. */
public class SnapshotEnd implements Snapshot {

    /**
     * A single value is shared by all instances, since no field carries real data.
     */
    private static final FieldValue EMPTY = new FieldValue("");

    private final ItemKey itemKey;
    private final long timestamp;
    private final Mode mode;

    public SnapshotEnd(ItemKey itemKey, long timestamp, Mode mode) {
        this.itemKey = itemKey;
        this.timestamp = timestamp;
        this.mode = mode;
    }

    @Override
    public FieldValue getField(String name) {
        return EMPTY;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String describe() {
        // A null item key yields just "end of snapshot".
        return "end of snapshot" + (itemKey != null ? " of " + itemKey.name : "");
    }

    @Override
    public boolean isSnapshot() {
        // The marker is counted as part of the snapshot, as it closes it.
        return true;
    }
}
