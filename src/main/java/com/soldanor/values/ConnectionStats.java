package com.soldanor.values;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

/** Counts of the server's client connections: accepted, handed to the request layer, closed. */
public final class ConnectionStats {

    public static final ConnectionStats INSTANCE = new ConnectionStats();

    /** The counts at one moment. */
    public static final class Figures {
        public final long opened;
        public final long closed;

        Figures(long opened, long closed) {
            this.opened = opened;
            this.closed = closed;
        }

        @Override
        public String toString() {
            return "opened=" + opened + " open=" + (opened - closed);
        }
    }

    private final AtomicLong opened = new AtomicLong();
    private final AtomicLong closed = new AtomicLong();
    private final AtomicLong served = new AtomicLong();

    /** Stream connections started, gone idle, released (buffered: polling; streaming). */
    private final AtomicLong streamsStarted = new AtomicLong();
    private final AtomicLong streamsIdle = new AtomicLong();
    private final AtomicLong bufferedReleased = new AtomicLong();
    private final AtomicLong streamingReleased = new AtomicLong();

    private ConnectionStats() {
    }

    public void started() {
        streamsStarted.incrementAndGet();
    }

    public void idle() {
        streamsIdle.incrementAndGet();
    }

    public void bufferedReleased() {
        bufferedReleased.incrementAndGet();
    }

    public void streamingReleased() {
        streamingReleased.incrementAndGet();
    }

    public void opened(SocketChannel channel) {
        opened.incrementAndGet();
    }

    public void closed() {
        closed.incrementAndGet();
    }

    /** Counts a plain connection handed to its serving task. */
    public void track(Object task) {
        served.incrementAndGet();
    }

    /** Number of connections accepted and not closed yet. */
    public long getOpen() {
        return opened.get() - closed.get();
    }

    public long getServed() {
        return served.get();
    }

    public Figures snapshot() {
        return new Figures(opened.get(), closed.get());
    }
}
