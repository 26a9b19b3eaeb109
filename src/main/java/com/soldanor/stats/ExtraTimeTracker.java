package com.soldanor.stats;

/** Average extra milliseconds (later wake-ups, queue waits) recorded into a collector. */
public class ExtraTimeTracker extends AverageStats {

    public ExtraTimeTracker(SampleCollector collector, boolean keepLast) {
        super(collector, keepLast);
    }

    public void record(int count, long millis) {
        add(count, millis);
    }

    public long averageMillis() {
        return getAverage();
    }
}
