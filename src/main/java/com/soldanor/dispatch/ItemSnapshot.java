/*
 * Base for snapshots that keep an item's field values in a HashMap keyed by field name, with
 * static factories that pick the concrete form. When the shared lazy flag is set, each factory
 * returns a LazyItemSnapshot backed by a loader over its source. Otherwise it returns an eager
 * subclass for that kind of source (a value map, raw map data, an event or an old-style event),
 * which stores values through setValue. Map sizing is either fixed from configuration or derived
 * from an expected slot count, decided once in the static block.
 */
package com.soldanor.dispatch;

import com.soldanor.subscription.ItemKey;
import com.soldanor.init.Config;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.platform.data.FieldValue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ItemSnapshot extends BaseItemSnapshot {
    
    /**
     * A raw map from field name to FieldValue; subclasses reach it through getItems and setValue.
     */
    private final HashMap items;

    /*
     * Snapshot options
     */
    private static final boolean useDefaultCapacity;
    private static final float loadFactor;
    private static final int initialCapacity;

    private ItemSnapshot(ItemKey itemKey, long timestamp, boolean satisfied, 
            Mode mode, HashMap items, SnapshotContext context) {
        super(itemKey, timestamp, satisfied, mode, context);
        this.items = items;
    }
    
    public static Snapshot create(ItemKey itemKey, 
                HashMap items, SnapshotContext context, 
                long timestamp, boolean satisfied, Mode mode, boolean inorderIndex) {
        // Lazy mode ignores inorderIndex and wraps the given map with a value loader.
        if (lazy) {
            final MapValueLoader loader = new MapValueLoader(items);
            return new LazyItemSnapshot(itemKey, timestamp, satisfied, mode, items, loader, context, null);      
        } else {
            // inorderIndex picks MapItemSnapshot; otherwise DefaultMapItemSnapshot is used.
            if (inorderIndex) {
                return new MapItemSnapshot(itemKey, timestamp, satisfied, mode, items, context);
            } else {
                return new DefaultMapItemSnapshot(itemKey, timestamp, satisfied, mode, items, context);
            }
        }
    }
    
    public static ItemSnapshot createSimple(ItemKey itemKey, 
            HashMap items, SnapshotContext context, 
            long timestamp, boolean satisfied, Mode mode) {
        return new SimpleItemSnapshot(itemKey, timestamp, satisfied, mode, items, context);
    }

    public static Snapshot createFromMap(ItemKey itemKey, 
            Map itemsData, SnapshotContext context, 
            long timestamp, boolean satisfied, Mode mode) {
        
        // The map is sized from the number of source entries but starts empty; values come later
        // from itemsData.
        final HashMap items = createMap(itemsData.entrySet().size());

        if (lazy) {
            final MapDataLoader loader = new MapDataLoader(itemsData);
            return new LazyItemSnapshot(itemKey, timestamp, satisfied, mode, items, loader, context, null);
        } else {
            return new MapDataSnapshot(itemKey, timestamp, satisfied, mode, items, context, itemsData);
        }
    }
    
    public static Snapshot createFromEvent(ItemKey itemKey, ItemEvent event, 
            SnapshotContext context, long timestamp, boolean satisfied, Mode mode, int slotCount) {
        
        final HashMap map = createMap(slotCount);
        
        final Iterator itemKeys = event.getNames();
        // A null name iterator also forces the lazy path, because the eager snapshot needs the
        // names to walk the event.
        if (lazy || itemKeys == null) {
            final ItemEventLoader loader = new ItemEventLoader(event);
            return new LazyItemSnapshot(itemKey, timestamp, satisfied, mode, map, loader, context, null);
        }
        return new ItemEventSnapshot(itemKey, timestamp, satisfied, mode, event, context, map, itemKeys);
    }

    public static Snapshot createFromOldEvent(ItemKey itemKey, OldItemEvent event, 
            SnapshotContext context, long timestamp, boolean satisfied, Mode mode, int slotCount) {

        final HashMap map = createMap(slotCount);

        final Enumeration itemKeys = event.getNames();
        // Old-style events follow the same rule when they return a null enumeration.
        if (lazy || itemKeys == null) {
            final OldItemEventLoader loader = new OldItemEventLoader(event);
            return new LazyItemSnapshot(itemKey, timestamp, satisfied, mode, map, loader, context, null);
        }
        return new OldItemEventSnapshot(itemKey, timestamp, satisfied, mode, event, context, map, itemKeys);
    }
    
    @Override
    public FieldValue getItemByName(String name) {
        // A name that was never stored gives null, and so does a value that putValue skipped.
        return (FieldValue) items.get(name);
    }

    private void putValue(String name, Object value, boolean ref) {
        // Only eager snapshots write through here.
        assert !lazy;
        // Null source values and null conversions are not stored, so looking them up gives null.
        if (value == null) {
            return;
        }
        final FieldValue v = toFieldValue(value, name, ref);
        if (v != null) {
            items.put(name, v);
        }
    }
    
    @Override
    public String toString() {
        return items.toString();
    }
    
    private static HashMap createMap(int slotCount) {
        if (useDefaultCapacity) {
            return new HashMap(initialCapacity, loadFactor);
        }
        // A negative slot count means the size is unknown, so the HashMap defaults apply.
        if (slotCount < 0) {
            return new HashMap();
        }
        // capacity that holds slotCount entries at the default load factor
        final float lf = 0.75f;
        // For 9 slots this gives 9*4/3+1 = 13, and 13*0.75 = 9.75 is at least 9, so filling the
        // map causes no resize.
        int capacity = slotCount * 4 / 3 + 1;
        
        return new HashMap(capacity, lf);
    }

    /**
     * This constructor lets subclasses in the package reach the private constructor.
     */
    ItemSnapshot(ItemKey itemKey, long timestamp, boolean satisfied, 
            Mode mode, HashMap items, SnapshotContext context, MapValueLoader loader) {
        this(itemKey, timestamp, satisfied, mode, items, context);
    }

    /**
     * Static accessors let subclasses read the map and store values without exposing the field.
     */
    static HashMap getItems(ItemSnapshot snapshot) {
        return snapshot.items;
    }

    static void setValue(ItemSnapshot snapshot, String name, Object value, boolean ref) {
        snapshot.putValue(name, value, ref);
    }

    /*
     * Splits the length-prefixed segments of data, unmasks each one and
     * stores it in out starting at pos; returns the next free position.
     */
    private static int unmask(String data, int firstLength, int seed, String[] out, int pos) {
        final int[] mask = {123, 67, 17, 52, 104, 112, 80};
        int length = firstLength;
        int offset = 0;
        // Empty data leaves out unchanged and returns pos as given.
        if (data.length() == 0) return pos;
        while (true) {
            char[] chars = data.substring(offset, offset + length).toCharArray();
            int k = 0;
            do {
                chars[k] = (char) (chars[k] ^ (seed ^ mask[k % 7]));
                k++;
            } while (k < chars.length);
            out[pos++] = new String(chars).intern();
            offset += length;
            if (offset >= data.length()) {
                return pos;
            }
            // The char after each segment gives the length of the next segment.
            length = data.charAt(offset);
            offset++;
        }
    }

    /*
     * Retrieve snapshot options from the configuration.
     */
    static {
        String[] names = new String[4];
        java.util.Arrays.fill(names, "");
        // The second call starts writing where the first one stopped, so names holds the segments
        // of both strings in order.
        int pos = unmask("", 23, 107, names, 0);
        unmask("", 22, 23, names, pos);

        boolean fixedSizeFirst = Config.getBoolean(names[3]);
        boolean fixedSizeSecond = Config.getBoolean(names[0]);

        // Missing settings fall back to a load factor of 0.75 and a capacity of 16.
        loadFactor = (float) Config.getDouble(names[2], 0.75);
        initialCapacity = Config.getInt(names[1], 16);
        
        useDefaultCapacity = fixedSizeFirst || fixedSizeSecond;
    }
}
