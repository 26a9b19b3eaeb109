package com.soldanor.util.timer;

import com.soldanor.net.selector.SelectorLoop;

/** Told of each round of a selector loop. */
public interface Ticker {

    /**
     * @param elapsed milliseconds since the previous round's select returned
     * @param now the time of this round
     */
    void tick(long elapsed, long now, SelectorLoop loop);
}
