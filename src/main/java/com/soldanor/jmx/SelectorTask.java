package com.soldanor.jmx;

import com.soldanor.net.io.selector.NioSelectorPool;

import java.util.function.LongSupplier;

/** Gauge of the Load bean: the selectors of one selector pool. */
class SelectorTask implements LongSupplier {

    private final Load load;
    private final NioSelectorPool pool;

    SelectorTask(Load load, NioSelectorPool pool) {
        this.load = load;
        this.pool = pool;
    }

    @Override
    public long getAsLong() {
        return pool.getSelectorCount();
    }
}
