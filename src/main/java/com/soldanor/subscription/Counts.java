/*
 * Holds three fixed counts (queued, sent, dropped), set once in the constructor and only read
 * after that.
 */
package com.soldanor.subscription;

public final class Counts {

	private final long queued;
	private final long sent;
	private final long dropped;

	public Counts(long queued, long sent, long dropped) {
		this.queued = queued;
		this.sent = sent;
		this.dropped = dropped;
	}

	public long getQueued() {
		return queued;
	}

	public long getSent() {
		return sent;
	}

	public long getDropped() {
		return dropped;
	}

}
