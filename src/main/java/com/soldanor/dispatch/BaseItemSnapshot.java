package com.soldanor.dispatch;

import com.soldanor.init.Config;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The fields of one event of an item. Values are turned into {@link FieldValue}s either all at
 * once ({@link #populate}) or, when {@link #lazy}, each on its first read.
 */
public abstract class BaseItemSnapshot implements Snapshot {

    /** Values are converted on first read instead of by {@link #populate}. */
    static boolean lazy = Config.getBoolean("dispatch.snapshot.lazy", "", false);

    /** Marks a field looked up lazily and found empty. */
    static final FieldValue noValue = new FieldValue("");

    private static final FieldValue EMPTY = new FieldValue("");

    private final ItemKey itemKey;
    private final long timestamp;
    private final boolean satisfied;
    private final Mode mode;
    private final SnapshotContext context;

    protected BaseItemSnapshot(ItemKey itemKey, long timestamp, boolean satisfied, Mode mode,
            SnapshotContext context) {
        this.itemKey = itemKey;
        this.timestamp = timestamp;
        this.satisfied = satisfied;
        this.mode = mode;
        this.context = context;
    }

    /** Converts all values now; {@code ref} lets byte arrays be kept without copying. */
    public abstract void populate(boolean ref);

    public abstract FieldValue getItemByName(String name);

    @Override
    public FieldValue getField(String name) {
        FieldValue value = getItemByName(name);
        return value == null ? EMPTY : value;
    }

    protected FieldValue toFieldValue(Object value, String name, boolean ref) {
        if (value instanceof byte[]) {
            return new FieldValue((byte[]) value, ref);
        }
        return new FieldValue(value.toString());
    }

    /** The raw values a subclass loads from; null when they already sit in the target map. */
    protected Map getSource() {
        return null;
    }

    /** Puts into {@code target} the converted values of {@code source} (or of target itself). */
    protected void loadValues(HashMap target, Map source, boolean ref) {
        Map raw = source != null ? source : new HashMap(target);
        target.clear();
        for (Iterator it = raw.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            if (v != null) {
                target.put(e.getKey(), v instanceof FieldValue ? v : toFieldValue(v, (String) e.getKey(), ref));
            }
        }
    }

    public ItemKey getItemKey() {
        return itemKey;
    }

    public Mode getMode() {
        return mode;
    }

    public SnapshotContext getContext() {
        return context;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isSnapshot() {
        return satisfied;
    }

    @Override
    public String describe() {
        return (satisfied ? "snapshot " : "update ") + (context != null ? context.getId() + " " : "") + this;
    }
}
