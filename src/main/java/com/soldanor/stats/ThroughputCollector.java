package com.soldanor.stats;

/** Events per second of a counter, between the last two samples. */
public abstract class ThroughputCollector {

    private long lastCount;
    private long lastTime = System.nanoTime();
    private double throughput;

    /** The counter's value now. */
    protected abstract long count();

    public synchronized void sample() {
        long c = count();
        long t = System.nanoTime();
        if (t > lastTime) {
            throughput = (c - lastCount) * 1e9 / (t - lastTime);
        }
        lastCount = c;
        lastTime = t;
    }

    public synchronized double getThroughput() {
        return throughput;
    }
}
