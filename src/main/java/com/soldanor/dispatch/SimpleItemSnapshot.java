package com.soldanor.dispatch;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;

/** A snapshot over a map that already holds the converted field values. */
final class SimpleItemSnapshot extends ItemSnapshot {

    SimpleItemSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, HashMap items,
            SnapshotContext context) {
        super(itemKey, ts, satisfied, mode, items, context, null);
    }

    @Override
    public void populate(boolean ref) {
    }
}
