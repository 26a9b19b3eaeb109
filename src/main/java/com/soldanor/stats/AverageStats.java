package com.soldanor.stats;

/**
 * The average of the values of a bucket: over the window between the last two samples, or over
 * everything recorded while no sample has been taken.
 */
public class AverageStats {

    private final StatsBucket bucket;
    private final boolean keepLast;
    private long[] mark;
    private long average;

    /** @param keepLast an empty window keeps the previous average instead of giving 0 */
    public AverageStats(StatsBucket bucket, boolean keepLast) {
        this.bucket = bucket;
        this.keepLast = keepLast;
    }

    public void add(int count, long value) {
        bucket.add(count, value);
    }

    public synchronized void sample() {
        long[] now = bucket.read();
        long[] from = mark == null ? new long[2] : mark;
        long n = now[0] - from[0];
        if (n > 0) {
            average = (now[1] - from[1]) / n;
        } else if (!keepLast) {
            average = 0;
        }
        mark = now;
    }

    public synchronized long getAverage() {
        if (mark == null) {
            long[] now = bucket.read();
            return now[0] == 0 ? 0 : now[1] / now[0];
        }
        return average;
    }
}
