package com.soldanor.transport;

/** A request handler failed to serve a request. */
public class HandlerException extends Exception {

    public HandlerException(String message) {
        super(message);
    }
}
