package com.soldanor.dispatch;

import com.soldanor.interfaces.data.DiffAlgorithm;
import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.OldItemEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server-side state of a subscribed item: the current value of each field (updates merge
 * into it), whether its snapshot is complete, how many updates arrived, and the diff algorithms
 * declared for its fields. Closed when the item is unsubscribed; events after that are dropped.
 */
public class ItemState implements SnapshotContext {

    private final String name;
    private final RawItemEvent handle;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, DiffAlgorithm[]> diffOrder = Collections.emptyMap();
    private boolean snapshotComplete;
    private long updates;
    private volatile boolean closed;
    private final ItemRefCounter subscribers = new ItemRefCounter(0);

    public ItemState(String name) {
        this.name = name;
        this.handle = new RawItemEvent(name, this);
    }

    /** The state a handle leads to, or null once its item is unsubscribed. */
    public static ItemState fromHandle(RawItemEvent handle) {
        return handle.state;
    }

    public RawItemEvent getHandle() {
        return handle;
    }

    public Object getId() {
        return name;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        handle.state = null;
    }

    public synchronized void setFieldDiffOrder(Map<String, DiffAlgorithm[]> fieldDiffOrder) {
        diffOrder = new HashMap<>(fieldDiffOrder);
    }

    public synchronized void applyUpdate(ItemEvent event, boolean isSnapshot) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Iterator<String> names = event.getNames(); names.hasNext();) {
            String field = names.next();
            fields.put(field, event.getValue(field));
        }
        apply(fields, isSnapshot);
    }

    public synchronized void applyOldUpdate(OldItemEvent event, boolean isSnapshot) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Enumeration<String> names = event.getNames(); names.hasMoreElements();) {
            String field = names.nextElement();
            fields.put(field, event.getValue(field));
        }
        apply(fields, isSnapshot);
    }

    public synchronized void applyMapUpdate(Map event, boolean isSnapshot) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Object entry : event.entrySet()) {
            Map.Entry field = (Map.Entry) entry;
            fields.put(String.valueOf(field.getKey()), field.getValue());
        }
        apply(fields, isSnapshot);
    }

    public synchronized void applyIndexedUpdate(IndexedItemEvent event, boolean isSnapshot) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i <= event.getMaximumIndex(); i++) {
            String field = event.getName(i);
            if (field != null) {
                fields.put(field, event.getValue(i));
            }
        }
        apply(fields, isSnapshot);
    }

    /** A real-time update ends the snapshot too, as nothing more of it can follow. */
    private void apply(Map<String, Object> fields, boolean isSnapshot) {
        if (!isSnapshot) {
            snapshotComplete = true;
        }
        values.putAll(fields);
        updates++;
        subscribers.notifyItems(ready(ItemSnapshot.createFromMap(null, fields, this, System.currentTimeMillis(),
                isSnapshot, null)));
    }

    public synchronized void applyEndOfSnapshot() {
        snapshotComplete = true;
        subscribers.notifyItems(new SnapshotEnd(null, System.currentTimeMillis(), null));
    }

    /** The item's state is gone: its fields are emptied and a new snapshot may follow. */
    public synchronized void applyClearSnapshot() {
        values.clear();
        snapshotComplete = false;
        subscribers.notifyItems(new CompositeUpdate(null, System.currentTimeMillis(), null, new Snapshot[0]));
    }

    /**
     * Adds a subscriber; a late one first gets the item's current state as its snapshot, and
     * the end of snapshot when the snapshot is complete.
     */
    public synchronized void addSubscriber(SnapshotListener listener) {
        subscribers.increment(listener);
        if (!values.isEmpty()) {
            listener.onSnapshot(ready(ItemSnapshot.createFromMap(null, new LinkedHashMap<>(values), this,
                    System.currentTimeMillis(), true, null)));
        }
        if (snapshotComplete) {
            listener.onSnapshot(new SnapshotEnd(null, System.currentTimeMillis(), null));
        }
    }

    /** The snapshot with its values converted (a lazy one converts them when read). */
    private static Snapshot ready(Snapshot snapshot) {
        ((BaseItemSnapshot) snapshot).populate(false);
        return snapshot;
    }

    /** Removes a subscriber; false when it was not there. */
    public synchronized boolean removeSubscriber(SnapshotListener listener) {
        return subscribers.decrement(listener);
    }

    /** The current value of each field. */
    public synchronized Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    public synchronized boolean isSnapshotComplete() {
        return snapshotComplete;
    }

    public synchronized long getUpdateCount() {
        return updates;
    }

    public synchronized Map<String, DiffAlgorithm[]> getFieldDiffOrder() {
        return diffOrder;
    }

    @Override
    public String toString() {
        return "item " + name + (closed ? " (closed)" : "");
    }
}
