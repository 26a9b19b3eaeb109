package com.soldanor.subscription;

import com.soldanor.buffer2.ReplyHandler;
import com.soldanor.connection.Logger;
import com.soldanor.core.FieldType;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.metadata.bridge.DeliveryException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.values.connection.CompletionListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One item's delivery inside a session: the updates that reach it are queued, sent or dropped
 * (counted), it is due at a time and ordered by a sequence number, and it may be waiting for its
 * snapshot.
 */
public class Subscription {

    private static final AtomicInteger sequences = new AtomicInteger();

    /** The item this subscription delivers. */
    public final SubscriptionSpec spec;
    private final ItemRef owner;
    private final int sequence = sequences.incrementAndGet();
    private ChannelContext channel;
    private ReplyHandler replyHandler;
    private FieldType fieldType;
    private Snapshot pending;
    private int key;
    private long queued;
    private long sent;
    private long dropped;
    private long dueTime;
    private long timestamp;
    private long version;
    private int versionSeq;
    private long snapshotDeadline = -1;
    private boolean emitted;
    private boolean stopped;
    private boolean closed;

    public Subscription(ItemRef owner) {
        this.owner = owner;
        this.spec = new SubscriptionSpec(owner);
    }

    public ItemRef getOwner() {
        return owner;
    }

    /** Starts delivering on the channel. */
    public synchronized void start(ChannelContext ctx, CompletionListener completion) {
        this.channel = ctx;
        this.stopped = false;
        completion.completed(null);
    }

    public synchronized long getQueuedCount() {
        return queued;
    }

    public synchronized long getSentCount() {
        return sent;
    }

    public synchronized long getDroppedCount() {
        return dropped;
    }

    public Counts getCounts() {
        return new Counts(getQueuedCount(), getSentCount(), getDroppedCount());
    }

    public synchronized void setReplyHandler(ReplyHandler handler) {
        this.replyHandler = handler;
    }

    public synchronized ReplyHandler getReplyHandler() {
        return replyHandler;
    }

    public synchronized int getKey() {
        return key;
    }

    public synchronized void setKey(int key) {
        this.key = key;
    }

    /** Drops the update waiting to be sent. */
    public synchronized void clear() {
        if (pending != null) {
            pending = null;
            dropped++;
        }
    }

    public synchronized void schedule(long when) {
        this.dueTime = when;
    }

    public synchronized long getDueTime() {
        return dueTime;
    }

    public int getSequence() {
        return sequence;
    }

    /** Sends the waiting update when due; the completion is told either way. */
    public void process(long now, CompletionListener completion) {
        synchronized (this) {
            if (pending != null && now >= dueTime && !stopped) {
                pending = null;
                sent++;
                timestamp = now;
            }
        }
        completion.completed(null);
    }

    /**
     * Takes an update for the item: it waits to be sent, replacing (and losing) one still
     * waiting; with {@code drop} it is counted as lost at once.
     */
    public void sendSnapshot(Snapshot s, boolean drop, ItemDescriptor desc, ChannelContext ctx,
            CompletionListener completion) throws ItemException, DeliveryException {
        synchronized (this) {
            if (closed) {
                throw new DeliveryException("Subscription to " + owner.getItem().getDataAdapter() + " closed");
            }
            queued++;
            if (drop) {
                dropped++;
            } else {
                if (pending != null) {
                    dropped++;
                }
                pending = s;
                emitted = false;
            }
        }
        completion.completed(null);
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    public synchronized void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    public synchronized boolean isEnabled() {
        return !stopped && !closed;
    }

    public synchronized void setFieldType(FieldType field) {
        this.fieldType = field;
    }

    public synchronized void setEmitted(boolean emitted) {
        this.emitted = emitted;
    }

    public synchronized void setVersion(long version, int seq) {
        this.version = version;
        this.versionSeq = seq;
    }

    /** Updates waiting: 0 or 1. */
    public synchronized int getSize() {
        return pending == null ? 0 : 1;
    }

    public synchronized void stop() {
        stopped = true;
    }

    public synchronized void close() {
        closed = true;
        pending = null;
    }

    /** A snapshot was asked for; it is due within {@code qosms}. */
    public synchronized void startSnapshot(long qosms) {
        snapshotDeadline = System.currentTimeMillis() + qosms;
    }

    public synchronized void prepareSnapshot(long qosms, Logger logger) {
        if (snapshotDeadline < 0) {
            startSnapshot(qosms);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot of item " + spec.getItem().getKey() + " due in " + qosms + " ms");
        }
    }

    public synchronized void cancelSnapshot() {
        snapshotDeadline = -1;
    }

    /** The same item of the same table. */
    public boolean matches(Subscription other) {
        return owner.isSameItem(other.owner);
    }
}
