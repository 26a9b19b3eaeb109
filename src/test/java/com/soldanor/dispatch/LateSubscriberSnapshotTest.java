/*
 * Follows an item whose snapshot is already complete when a subscriber joins. The subscriber first
 * receives the stored state as a snapshot, then the end marker, then the live update and the clear
 * of snapshot: four events in all. The test also checks that an indexed snapshot resolves field
 * names through the event's index, and that the reference counter counts a listener once per
 * increment.
 */
package com.soldanor.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.metadata.Mode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Job 2: a late subscriber gets the item's state as snapshot, then updates, end and clear of snapshot. */
class LateSubscriberSnapshotTest {

    @Test
    void lateSubscriberGetsSnapshotThenUpdates() {
        ItemState state = new ItemState("item1");
        AbstractItemUpdater updater = new AbstractItemUpdater("DEMO", null) {
            @Override
            protected ItemState createItem(String name) {
                // Only item1 resolves; any other name yields no item.
                return name.equals("item1") ? state : null;
            }
        };
        Map<String, String> first = new HashMap<>();
        first.put("last", "10");
        first.put("time", "09:00");
        updater.update("item1", first, true);
        updater.endOfSnapshot("item1");

        List<Snapshot> got = new ArrayList<>();
        SnapshotListener late = new SnapshotListener() {
            public void onSnapshot(Snapshot s) { got.add(s); }
            public boolean isFlagged() { return false; }
            public String getName() { return "late"; }
        };
        // The subscriber is added after endOfSnapshot, so the stored fields must reach it before
        // any live update.
        state.addSubscriber(late);
        // An indexed event with one field, last set to 11, at index 0.
        updater.update("item1", new IndexedItemEvent() {
            public int getMaximumIndex() { return 0; }
            public String getName(int i) { return "last"; }
            public Object getValue(int i) { return "11"; }
            public int getIndex(String name) { return name.equals("last") ? 0 : -1; }
        }, false);
        updater.clearSnapshot("item1");

        assertEquals(4, got.size());
        assertTrue(got.get(0).isSnapshot());
        // time comes only from the first update, so finding it here shows that the stored state
        // was replayed.
        assertEquals("09:00", got.get(0).getField("time").asString());
        assertTrue(got.get(1) instanceof SnapshotEnd);
        assertFalse(got.get(2).isSnapshot());
        assertEquals("11", got.get(2).getField("last").asString());
        assertEquals("clear snapshot", got.get(3).describe());

        // The maximum index is 1, but index 1 has no name, so only field a can be resolved by
        // name.
        IndexedItemSnapshot indexed = new IndexedItemSnapshot(null, new IndexedItemEvent() {
            public int getMaximumIndex() { return 1; }
            public String getName(int i) { return i == 0 ? "a" : null; }
            public Object getValue(int i) { return "v" + i; }
            public int getIndex(String name) { return name.equals("a") ? 0 : -1; }
        }, state, 1L, true, Mode.MERGE);
        indexed.populate(false);
        assertEquals("v0", indexed.getItemByName("a").asString());
        // A name that getIndex does not know yields null, not an error.
        assertNull(indexed.getItemByName("b"));

        // The listener is incremented twice; with isFlagged false, both increments count under
        // false, while notification is expected to reach it once.
        ItemRefCounter counter = new ItemRefCounter(4);
        counter.increment(late);
        counter.increment(late);
        assertEquals(2, counter.countByFlag(false));
        assertEquals(1, counter.notifyItems(indexed));
    }
}
