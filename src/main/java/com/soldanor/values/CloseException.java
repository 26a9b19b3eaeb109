package com.soldanor.values;

/** A failure to close a connection cleanly. */
public class CloseException extends Exception {

    public CloseException(String message) {
        super(message);
    }
}
