/*
 * Wraps another subscription and forwards each overridden call to it unchanged, so queueing,
 * sending, scheduling and lifecycle all run in the delegate. The only change is in the three count
 * getters, which add a fixed base from a Counts object to the delegate's live totals. The owner
 * goes only to the superclass constructor; none of the overrides here read it.
 */
package com.soldanor.subscription;

import com.soldanor.core.FieldType;
import com.soldanor.buffer2.ReplyHandler;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.metadata.bridge.DeliveryException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.values.connection.CompletionListener;

final class CountingDelegate extends Subscription {

	/**
	 * Receives every overridden call; this wrapper keeps no subscription state of its own.
	 */
	final Subscription delegate;
	/**
	 * Fixed base added to the delegate's totals. Counts cannot change after construction, so the
	 * added amount stays the same for the life of this wrapper.
	 */
	final Counts counts;

	CountingDelegate(ItemRef owner, Subscription delegate, Counts counts) {
		super(owner);
		this.delegate = delegate;
		this.counts = counts;
	}

	@Override
	public void start(ChannelContext ctx, CompletionListener completion) {
		delegate.start(ctx, completion);
	}

	@Override
	public long getQueuedCount() {
		// Adds the base to the live total: if the delegate has queued 5 and the base queued count
		// is 10, this returns 15. The same sum is used for sent and dropped.
		return delegate.getQueuedCount() + counts.getQueued();
	}

	@Override
	public long getSentCount() {
		return delegate.getSentCount() + counts.getSent();
	}

	@Override
	public long getDroppedCount() {
		return delegate.getDroppedCount() + counts.getDropped();
	}

	@Override
	public void setReplyHandler(ReplyHandler logger) {
		delegate.setReplyHandler(logger);
	}

	@Override
	public ReplyHandler getReplyHandler() {
		return delegate.getReplyHandler();
	}

	@Override
	public int getKey() {
		return delegate.getKey();
	}

	@Override
	public void setKey(int key) {
		delegate.setKey(key);
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public void schedule(long when) {
		delegate.schedule(when);
	}

	@Override
	public void process(long now, CompletionListener completion) {
		delegate.process(now, completion);
	}

	@Override
	public void sendSnapshot(Snapshot s, boolean drop, ItemDescriptor desc,
			ChannelContext ctx, CompletionListener completion) throws ItemException, DeliveryException {
		delegate.sendSnapshot(s, drop, desc, ctx, completion);
	}

	@Override
	public long getTimestamp() {
		return delegate.getTimestamp();
	}

	@Override
	public void setTimestamp(long ts) {
		delegate.setTimestamp(ts);
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public void setFieldType(FieldType field) {
		delegate.setFieldType(field);
	}

	@Override
	public void setEmitted(boolean emitted) {
		delegate.setEmitted(emitted);
	}

	@Override
	public void setVersion(long version, int seq) {
		delegate.setVersion(version, seq);
	}

	@Override
	public int getSize() {
		return delegate.getSize();
	}

	@Override
	public void stop() {
		delegate.stop();
	}

	@Override
	public void close() {
		delegate.close();
	}

}
