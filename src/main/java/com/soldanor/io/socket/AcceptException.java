package com.soldanor.io.socket;

/** A connection that could not be started after it was accepted. */
public class AcceptException extends Exception {

    public AcceptException(String message) {
        super(message);
    }
}
