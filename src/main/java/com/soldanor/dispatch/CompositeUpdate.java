package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;
import com.soldanor.subscription.ItemKey;

/**
 * An event made of several updates of one item (with no parts it clears the item's state).
 * Split for a subscription, it gives the parts in COMMAND mode, where each one is a row, and only
 * the last one otherwise, as it holds the latest values.
 */
public class CompositeUpdate implements Snapshot {

    private static final FieldValue EMPTY = new FieldValue("");

    private final ItemKey itemKey;
    private final long timestamp;
    private final Mode mode;
    private final Snapshot[] parts;

    public CompositeUpdate(ItemKey itemKey, long timestamp, Mode mode, Snapshot[] parts) {
        this.itemKey = itemKey;
        this.timestamp = timestamp;
        this.mode = mode;
        this.parts = parts;
    }

    public Snapshot[] split(Mode subscriptionMode) {
        if (subscriptionMode == Mode.COMMAND || parts.length <= 1) {
            return parts.clone();
        }
        return new Snapshot[] { parts[parts.length - 1] };
    }

    @Override
    public FieldValue getField(String name) {
        return parts.length > 0 ? parts[parts.length - 1].getField(name) : EMPTY;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String describe() {
        return parts.length == 0 ? "clear snapshot" : parts.length + " updates";
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }
}
