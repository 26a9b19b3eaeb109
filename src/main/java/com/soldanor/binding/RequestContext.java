package com.soldanor.binding;

/** The context a request is processed in; closed once its processing is over. */
public class RequestContext {

    private volatile boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
