/*
 * Mutable per-request bookkeeping: closed and active flags that start false, a key, a count, and a
 * list of queued requests that is reached only through the static accessors.
 */
package com.soldanor.buffer2;

import java.util.LinkedList;

class RequestState
{
    public boolean closed;
    public boolean active;
    public String key;
    public int count;
    /**
     * Not set by the constructor, so it stays null until setItems assigns a list.
     */
    private LinkedList<QueuedRequest> items;

    private RequestState() {
        this.closed = false;
        this.active = false;
    }

    RequestState(final SessionOpener sessionOpener) {
        this();
    }

    /**
     * Returns a raw LinkedList, so callers must cast the elements they take out.
     */
    static LinkedList getItems(final RequestState requestState) {
        return requestState.items;
    }

    /**
     * Returns the list it just assigned, so a caller can store the list and use it in one
     * expression.
     */
    static LinkedList setItems(final RequestState requestState, final LinkedList items) {

        return requestState.items = items;

    }
}
