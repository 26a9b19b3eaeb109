package com.soldanor.control;

/** A request to the client of a session to open a new stream connection, after the given pause (ms). */
public class RebindRequest {

    public final long delay;
    public final boolean recover;
    public final boolean polling;

    public RebindRequest(long delay, boolean recover, boolean polling) {
        this.delay = delay;
        this.recover = recover;
        this.polling = polling;
    }
}
