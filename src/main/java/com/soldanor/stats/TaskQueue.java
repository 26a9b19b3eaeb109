package com.soldanor.stats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

/** A group of gauges read together: their number, sum and mean. */
public class TaskQueue {

    private final List<LongSupplier> gauges = new CopyOnWriteArrayList<>();

    public void add(LongSupplier gauge) {
        gauges.add(gauge);
    }

    public int count() {
        return gauges.size();
    }

    /** The sum of the gauges now. */
    public long size() {
        long sum = 0;
        for (LongSupplier g : gauges) {
            sum += g.getAsLong();
        }
        return sum;
    }

    /** The mean of the gauges now; 0 with none. */
    public double average() {
        return gauges.isEmpty() ? 0 : (double) size() / gauges.size();
    }
}
