package com.soldanor.dispatch;

/**
 * One event of an item as it travels to the subscribers: an update or snapshot of its fields,
 * or a marker (end of snapshot, clear snapshot).
 */
public interface Snapshot extends FieldType {

    long getTimestamp();

    /** A short text for logs. */
    String describe();

    /** True when the event belongs to the item's snapshot. */
    boolean isSnapshot();
}
