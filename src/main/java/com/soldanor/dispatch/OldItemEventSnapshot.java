/*
 * Builds the snapshot from an old-style event, reading only the fields whose names the given
 * enumeration lists. Each named field is fetched from the event and stored in the snapshot.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.subscription.ItemKey;

import java.util.Enumeration;
import java.util.HashMap;

/** The eager snapshot of an {@link OldItemEvent}, over the field names it gave. */
final class OldItemEventSnapshot extends ItemSnapshot {

    private final OldItemEvent event;
    /**
     * The enumeration is used up by populate, so a second call to populate finds no names and sets
     * nothing.
     */
    private final Enumeration names;

    OldItemEventSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, OldItemEvent event,
            SnapshotContext context, HashMap items, Enumeration names) {
        super(itemKey, ts, satisfied, mode, items, context, null);
        this.event = event;
        this.names = names;
    }

    @Override
    public void populate(boolean ref) {
        // A name missing from the event still gets whatever value the event returns for it.
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            ItemSnapshot.setValue(this, name, event.getValue(name), ref);
        }
    }
}
