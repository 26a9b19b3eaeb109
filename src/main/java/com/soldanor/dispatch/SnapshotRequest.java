package com.soldanor.dispatch;

import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.FailureException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.metadata.bridge.TerminatedException;
import com.soldanor.subscription.ItemEntry;

/** A subscriber's wait for the snapshot of an item. */
public interface SnapshotRequest {

    ItemEntry getRequestedItem();

    SnapshotContext getContext();

    /** The snapshot is asked for, from the item {@code ctx}, within {@code qosms}. */
    void start(long qosms, Object r, SnapshotContext ctx);

    void prepare(long qosms);

    void onSnapshot(Snapshot snapshot) throws BridgeException, ItemException;

    void stop();

    boolean isStopped();

    void cancel();

    void finish();

    boolean isFinished();

    void waitFinished() throws FailureException, TerminatedException;

    String describeOwner();
}
