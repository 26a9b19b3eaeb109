package com.soldanor.requests;

/**
 * A table's activation in a session (SessionService.activate): the table's key and the id of the
 * timer that expires it if nothing subscribes in time (null = none).
 */
public class ActivationRequest {

    public final Long timerId;

    public final int tableKey;

    public ActivationRequest(Long timerId, int tableKey) {
        this.timerId = timerId;
        this.tableKey = tableKey;
    }
}
