package com.soldanor.net.selector;

/** What a selector loop reports of its last rounds. */
public class LoopStats {

    /** Set when a round found nothing to do. */
    public boolean idle;
    /** Number of connections the loop closed. */
    public int closed;
}
