package com.soldanor.jmx;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/** The milliseconds one listener of the Server bean has paused accepting, in total. */
class AcceptPauseSource implements LongSupplier {

    private final Server server;
    private final AtomicLong pausedMillis = new AtomicLong();

    AcceptPauseSource(Server server) {
        this.server = server;
    }

    void add(long millis) {
        pausedMillis.addAndGet(millis);
    }

    @Override
    public long getAsLong() {
        return pausedMillis.get();
    }
}
