package com.soldanor.stats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

/** Cumulative counters (one per part, e.g. per listener) whose sum a {@link Sampler} samples. */
public class SamplerHub {

    private final List<LongSupplier> sources = new CopyOnWriteArrayList<>();

    public void add(LongSupplier source) {
        sources.add(source);
    }

    long total() {
        long sum = 0;
        for (LongSupplier s : sources) {
            sum += s.getAsLong();
        }
        return sum;
    }
}
