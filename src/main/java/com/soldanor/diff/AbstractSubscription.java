package com.soldanor.diff;

import com.soldanor.connection.Logger;
import com.soldanor.dispatch.BaseItemSnapshot;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.engine.UpdateSink;
import com.soldanor.engine.subscription.ItemInfo;
import com.soldanor.engine.subscription.SubscribedItem;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.BridgeStateException;
import com.soldanor.p.text.Token;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.transport.config.ChannelContext;

/**
 * The delivery of one subscribed item in a session: updates come in, wait, and are drained
 * into the session's stream when the subscription is due ({@link #getDueTime}).
 */
public abstract class AbstractSubscription {

    protected final SubscribedItem item;
    protected final ItemInfo context;
    private final int snapshotLength;
    private final Token id;
    private long dueTime;

    protected AbstractSubscription(SubscribedItem item, int snapshotLength, Token id) {
        this.item = item;
        this.context = item.getInfo();
        this.snapshotLength = snapshotLength;
        this.id = id;
    }

    public abstract void attach(ChannelContext channelContext, Logger logger);

    public abstract void setStartTime(long startTime);

    public abstract void reportLag(long now, Logger logger);

    public abstract void processUpdate(Snapshot snapshot, boolean reset, ItemDescriptor item,
            ChannelContext channelContext, Logger logger) throws BridgeException, BridgeStateException;

    public abstract boolean hasPending();

    public abstract void drain(UpdateSink sink);

    /** The session sent the update drained last; {@code discardPending} drops it from the queue. */
    public abstract void onActivity(boolean discardPending);

    protected abstract void setMultiplier(int multiplier);

    public abstract int getBufferSize();

    protected abstract long getDelay();

    public abstract void close();

    public abstract long getSentCount();

    public abstract long getDiscardedCount();

    public abstract long getSkippedCount();

    /** The subscription is next due at {@code now} plus the throttle. */
    protected void advance(long now, long throttle) {
        dueTime = now + throttle;
    }

    public long getDueTime() {
        return dueTime;
    }

    public Token getId() {
        return id;
    }

    public int getSnapshotLength() {
        return snapshotLength;
    }

    protected ItemInfo getContext() {
        return context;
    }

    /** The time {@code interval} ms after {@code time}. */
    protected long delayedTime(long time, long interval) {
        return time + interval;
    }

    /** The time deadlines are measured against: now. */
    protected long getDeadlineBase() {
        return System.currentTimeMillis();
    }

    /** The update as it is to be queued, its values made ready; null to drop it. */
    protected Snapshot sendItem(Snapshot snapshot, ItemDescriptor session, Logger logger) {
        if (session != null && !session.isEnabled()) {
            return null;
        }
        if (snapshot instanceof BaseItemSnapshot) {
            ((BaseItemSnapshot) snapshot).populate(false);
        }
        return snapshot;
    }
}
