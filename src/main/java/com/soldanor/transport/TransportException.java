package com.soldanor.transport;

/** A failure of a session's transport (sending, flushing, shutting down). */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }
}
