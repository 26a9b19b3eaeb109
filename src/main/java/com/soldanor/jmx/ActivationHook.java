package com.soldanor.jmx;

import java.util.function.LongConsumer;

/**
 * Set on a performance collector that is neither direct nor buffered: it starts the collector's
 * measuring, whose delays the Load bean then reads through its delay gauge only.
 */
class ActivationHook implements LongConsumer {

    private final Load load;

    ActivationHook(Load load) {
        this.load = load;
    }

    @Override
    public void accept(long extraMillis) {
        // read through DelayStatsTask
    }
}
