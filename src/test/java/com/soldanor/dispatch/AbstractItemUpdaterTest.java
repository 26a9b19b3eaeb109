/*
 * Tests the updater handed to a data adapter. It finds each item through createItem, which here
 * reads the items map, and forwards updates, end and clear of snapshot, and field diff orders to
 * that ItemState. Updates by handle reach the item without a lookup until the item closes. A
 * failure is expected to be logged at error level, which the test sees through a listener on the
 * logback bridge.
 */
package com.soldanor.dispatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.interfaces.data.DiffAlgorithm;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.logback_bridge.BridgeListener;
import com.soldanor.logback_bridge.MyLevel;
import com.soldanor.logback_bridge.ProducerAppenderBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractItemUpdaterTest {

    /**
     * These are the items the updater can find by name; createItem returns null for any name not
     * in this map.
     */
    final Map<String, ItemState> items = new HashMap<>();

    /** The updater a data adapter is handed; events run in the adapter's thread (no pool). */
    final AbstractItemUpdater updater = new AbstractItemUpdater("TEST", null) {
        @Override
        protected ItemState createItem(String item) {
            return items.get(item);
        }
    };

    @Test
    void passesEventsByNameToTheItem() {
        ItemState item = new ItemState("a");
        items.put("a", item);
        updater.update("a", Map.of("x", "1", "y", "2"), true);
        // A snapshot update alone does not complete the snapshot; endOfSnapshot does.
        assertFalse(item.isSnapshotComplete());
        updater.endOfSnapshot("a");
        assertTrue(item.isSnapshotComplete());
        // An event that names only y changes that field and leaves x as it was, so the values
        // merge.
        updater.update("a", new ItemEvent() {
            public Iterator<String> getNames() {
                return List.of("y").iterator();
            }

            public Object getValue(String name) {
                return "3";
            }
        }, false);
        assertEquals(Map.of("x", "1", "y", "3"), item.getValues());
        // The diff order is stored per field name, as the array given.
        updater.declareFieldDiffOrder("a", Map.of("x", new DiffAlgorithm[] {DiffAlgorithm.DIFF_MATCH_PATCH}));
        assertArrayEquals(new DiffAlgorithm[] {DiffAlgorithm.DIFF_MATCH_PATCH}, item.getFieldDiffOrder().get("x"));
        updater.clearSnapshot("a");
        assertTrue(item.getValues().isEmpty());
        // The name resolves to no item, so nothing changes; the count stays at the two updates
        // made to a.
        updater.update("unknown", Map.of("x", "1"), false);
        assertEquals(2, item.getUpdateCount());
    }

    @Test
    void passesEventsByHandleUntilTheItemCloses() {
        ItemState item = new ItemState("b");
        // Item b is not in the map, so the handle alone routes these events to it.
        Object handle = item.getHandle();
        updater.smartUpdate(handle, Map.of("x", "1"), true);
        updater.smartEndOfSnapshot(handle);
        assertEquals(Map.of("x", "1"), item.getValues());
        assertTrue(item.isSnapshotComplete());
        item.close();
        // Once the item is closed, an update through its handle leaves the values unchanged.
        updater.smartUpdate(handle, Map.of("x", "2"), false);
        assertEquals(Map.of("x", "1"), item.getValues());
    }

    @Test
    void reportsAFailureAsAnError() {
        List<MyLevel> levels = new ArrayList<>();
        BridgeListener listener = event -> levels.add(event.getLevel());
        ProducerAppenderBridge.getMyInstance().addListener(listener);
        try {
            updater.failure(new IllegalStateException("feed lost"));
        } finally {
            ProducerAppenderBridge.getMyInstance().removeListener(listener);
        }
        // The single failure is expected to produce two events, both at ERROR.
        assertEquals(List.of(MyLevel.ERROR, MyLevel.ERROR), levels);
    }
}
