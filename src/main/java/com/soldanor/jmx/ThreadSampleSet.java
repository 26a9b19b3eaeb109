package com.soldanor.jmx;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread counters of a pool (blocks, blocked time, CPU time) taken at each sample: the
 * average growth per thread between the last two samples.
 */
class ThreadSampleSet {

    private Map<Long, Long> previous = new HashMap<>();
    private Map<Long, Long> current;
    private long average;

    void begin() {
        current = new HashMap<>();
    }

    void add(long tid, long value) {
        current.put(tid, value);
    }

    void end() {
        long sum = 0;
        int n = 0;
        for (Map.Entry<Long, Long> e : current.entrySet()) {
            Long before = previous.get(e.getKey());
            if (before != null) {
                sum += e.getValue() - before;
                n++;
            }
        }
        average = n == 0 ? 0 : sum / n;
        previous = current;
    }

    long getAverage() {
        return average;
    }
}
