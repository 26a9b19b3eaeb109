package com.soldanor.values.core;

import com.soldanor.net.selector.SelectorLoop;
import com.soldanor.util.timer.Ticker;

/** Watches the rounds of a selector loop: how many, and the longest time spent between two selects. */
public class Monitor implements Ticker {

    private volatile long rounds;
    private volatile long busiest;

    @Override
    public void tick(long elapsed, long now, SelectorLoop loop) {
        rounds++;
        if (elapsed > busiest) {
            busiest = elapsed;
        }
    }

    public long getRounds() {
        return rounds;
    }

    /** The longest time, in milliseconds, the loop spent between two selects. */
    public long getBusiest() {
        return busiest;
    }
}
