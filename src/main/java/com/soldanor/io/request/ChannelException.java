package com.soldanor.io.request;

import java.io.IOException;

/** A connection failure, with the phase the connection was in. */
public class ChannelException extends IOException {

    private final ConnectionPhase phase;

    public ChannelException(String message) {
        this(message, ConnectionPhase.FAILURE.create());
    }

    public ChannelException(String message, ConnectionPhase phase) {
        super(message);
        this.phase = phase;
    }

    public ConnectionPhase getPhase() {
        return phase;
    }

    /** The phase of a connection that failed with the given exception. */
    public static ConnectionPhase phaseOf(IOException e) {
        if (e instanceof ChannelException && ((ChannelException) e).phase != null) {
            return ((ChannelException) e).phase;
        }
        return ConnectionPhase.FAILURE.create();
    }
}
