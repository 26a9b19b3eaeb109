/*
 * Tracks one subscription on a chunked connection. A Snapshot of the stream is taken at
 * construction, and the readable, writable and active queries ask QueryStates about that snapshot.
 * The state counts as complete when the snapshot is readable or writable. reset drops the
 * connection, stream and callback but keeps the snapshot.
 */
package com.soldanor.buffer;

import com.soldanor.http.QueryStates;
import com.soldanor.http.chunked.stream.ChunkedConnection;
import com.soldanor.http.chunked.stream.ChunkedStream;
import com.soldanor.values.Snapshot;
import com.soldanor.values.TextCursor;

public class SubscriptionState extends CompletableResult {
    private ChunkedConnection source;
    private ChunkedStream subscription;
    /**
     * Final and asserted non-null, so getData still works after reset.
     */
    private final Snapshot data;
    private SubscriptionCallback callback;

    public SubscriptionState(ChunkedConnection source, ChunkedStream subscription) {
        this.source = source;
        this.subscription = subscription;
        this.data = SnapshotUtil.snapshotOf(subscription);

        assert this.data != null;

    }

    public void setCallback(SubscriptionCallback callback) {
        this.callback = callback;
    }

    /**
     * Complete when either direction is ready according to the snapshot.
     */
    @Override
    public boolean isComplete() {
        return this.isReadable() || this.isWritable();
    }

    public boolean isReadable() {
        return QueryStates.readable(this.data);
    }

    public boolean isWritable() {
        return QueryStates.writable(this.data);
    }

    public boolean isActive() {
        return QueryStates.active(this.data);
    }

    public Snapshot getData() {
        return this.data;
    }

    /**
     * getConnection reads source, so it must not be called after this.
     */
    public void reset() {
        this.subscription = null;
        this.source = null;
        this.callback = null;
    }

    public TextCursor getConnection() {
        return this.source.cursor();
    }

    public ChunkedStream getSubscription() {
        return this.subscription;
    }

    public SubscriptionCallback getCallback() {
        return this.callback;
    }
}
