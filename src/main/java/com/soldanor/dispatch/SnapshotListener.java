package com.soldanor.dispatch;

/** A subscriber of an item, told of each of the item's events. */
public interface SnapshotListener {

    void onSnapshot(Snapshot snapshot);

    /** A mark that splits the subscribers in two groups for the counts (e.g. internal ones). */
    boolean isFlagged();

    String getName();
}
