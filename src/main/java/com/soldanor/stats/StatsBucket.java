package com.soldanor.stats;

/** Running count and total of measured values, filled from any thread. */
public class StatsBucket {

    private long count;
    private long total;

    public synchronized void add(int n, long value) {
        count += n;
        total += value;
    }

    /** The count and the total so far. */
    synchronized long[] read() {
        return new long[] {count, total};
    }
}
