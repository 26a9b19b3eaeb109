package com.soldanor.stats;

/** Samples the sum of a hub's counters: the total, and its growth since the previous sample. */
public class Sampler {

    private final SamplerHub hub;
    private long cumulative;
    private long delta;

    public Sampler(SamplerHub hub) {
        this.hub = hub;
    }

    public synchronized void sample() {
        long now = hub.total();
        delta = now - cumulative;
        cumulative = now;
    }

    public synchronized Long getCumulative() {
        return cumulative;
    }

    public synchronized int getDelta() {
        return (int) delta;
    }
}
