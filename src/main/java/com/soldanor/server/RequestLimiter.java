/*
 * Admits calls in fixed time windows: allow counts calls within the current interval and refuses
 * once limit is reached, while newKey hands out increasing keys ("S1", "S2", …) from an atomic
 * counter and needs no lock.
 */
package com.soldanor.server;

import com.soldanor.diagnostics.logging.LogContext;

import java.util.concurrent.atomic.AtomicLong;

/** Lets at most a number of new subscriptions start in each interval; also makes new subscription keys. */
public class RequestLimiter {

    private final int limit;
    private final long interval;
    private final AtomicLong keys = new AtomicLong();
    private long windowStart;
    private int count;

    public RequestLimiter(int limit, long interval) {
        this.limit = limit;
        this.interval = interval;
    }

    public synchronized boolean allow(String key, LogContext context) {
        long now = System.currentTimeMillis();
        // windowStart begins at 0, so the first call opens a window; with limit 2 and interval
        // 1000, calls at 5000 and 5100 pass, 5200 fails, and 6000 starts anew.
        if (now - windowStart >= interval) {
            windowStart = now;
            count = 0;
        }
        if (count >= limit) {
            return false;
        }
        count++;
        return true;
    }

    public String newKey() {
        return "S" + keys.incrementAndGet();
    }
}
