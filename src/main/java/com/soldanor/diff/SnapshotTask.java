package com.soldanor.diff;

import com.soldanor.dispatch.Snapshot;

import java.util.ArrayDeque;

/**
 * The events of an item that reached a subscription since it started, in arrival order; an
 * event older than the one before it is refused.
 */
class SnapshotTask {

    private final long start;
    private final ArrayDeque<Snapshot> events = new ArrayDeque<>();
    private long last;

    SnapshotTask(long start) {
        this.start = start;
        this.last = start;
    }

    void add(Snapshot event) throws QueueException {
        if (event.getTimestamp() < last) {
            throw new QueueException("Event of " + event.getTimestamp() + " after one of " + last);
        }
        last = event.getTimestamp();
        events.add(event);
    }

    /** The next event, or null. */
    Snapshot next() throws QueueException {
        return events.poll();
    }

    void reset() {
        events.clear();
        last = start;
    }
}
