package com.soldanor.diff;

import com.soldanor.dispatch.Snapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The updates of a subscription waiting for their turn. An update is keyed by its item name
 * ({@link ThrottledSubscription#itemName}); once one is taken, its key waits until released (at a
 * time, for the item's interval). With {@code unique} a new update replaces the one of the same
 * key still waiting (conflation).
 */
class UpdateQueue {

    private final boolean unique;
    private final LinkedList<Snapshot> updates = new LinkedList<>();
    private final Map<String, Long> blocked = new HashMap<>();
    private int clears;

    UpdateQueue(boolean unique) {
        this.unique = unique;
    }

    private static String keyOf(Snapshot s) {
        return ThrottledSubscription.itemName(s);
    }

    void add(Snapshot s) {
        if (unique) {
            String key = keyOf(s);
            for (Iterator<Snapshot> it = updates.iterator(); it.hasNext();) {
                Snapshot old = it.next();
                if (!old.isSnapshot() && !s.isSnapshot() && keyOf(old).equals(key)) {
                    it.remove();
                    break;
                }
            }
        }
        updates.add(s);
    }

    /** A new queue that drops what this one holds, counting it as cleared. */
    UpdateQueue cleared() {
        UpdateQueue q = new UpdateQueue(unique);
        q.clears = clears + updates.size();
        return q;
    }

    boolean isEmpty() {
        return updates.isEmpty();
    }

    private boolean isFree(Snapshot s, long now) {
        Long until = blocked.get(keyOf(s));
        return until == null || (until >= 0 && until <= now);
    }

    /** The first update whose key is free at {@code now}, or null. */
    Snapshot peek(long now) {
        for (Snapshot s : updates) {
            if (isFree(s, now)) {
                return s;
            }
        }
        return null;
    }

    /** Takes the first update free at {@code now}; its key waits until released (the end-of-snapshot mark holds none). */
    Snapshot poll(long now) {
        Snapshot s = peek(now);
        if (s != null) {
            updates.remove(s);
            if (s != ThrottledSubscription.endOfSnapshot) {
                blocked.put(keyOf(s), -1L);
            }
        }
        return s;
    }

    /** True when an update waits whose key is free by now. */
    boolean hasOverdue() {
        return peek(System.currentTimeMillis()) != null;
    }

    /** A new period starts: keys released at a time are free again. */
    void resetPeriod() {
        blocked.values().removeIf(until -> until >= 0);
    }

    int pendingClears() {
        return clears;
    }

    void consumeClears(int n) {
        clears -= n;
    }

    int size() {
        return updates.size();
    }

    int distinctKeys() {
        HashSet<String> keys = new HashSet<>();
        for (Snapshot s : updates) {
            keys.add(keyOf(s));
        }
        return keys.size();
    }

    int totalItems() {
        return updates.size();
    }

    /** The first time a waiting update's key gets free; 0 when one is free now or none waits. */
    long nextTime() {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (Snapshot s : updates) {
            Long until = blocked.get(keyOf(s));
            if (until == null || (until >= 0 && until <= now)) {
                return 0;
            }
            if (until >= 0) {
                next = Math.min(next, until);
            }
        }
        return next == Long.MAX_VALUE ? 0 : next;
    }

    /** Frees the key at {@code time} (0: now); a null key frees them all. */
    void release(String itemName, long time) {
        if (itemName == null) {
            blocked.clear();
        } else if (time == 0) {
            blocked.remove(itemName);
        } else {
            blocked.put(itemName, time);
        }
    }
}
