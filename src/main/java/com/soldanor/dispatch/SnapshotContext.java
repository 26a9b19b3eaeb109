package com.soldanor.dispatch;

/** Where a snapshot comes from: the item whose event it carries. */
public interface SnapshotContext {

    Object getId();
}
