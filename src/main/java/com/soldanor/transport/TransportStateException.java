package com.soldanor.transport;

/** The connection a request was for is no longer the open one. */
public class TransportStateException extends Exception {

    public TransportStateException(String message) {
        super(message);
    }
}
