package com.soldanor.session.bind;

/** A stream connection that cannot be bound to the session it names. */
public class BindException extends Exception {

    public BindException(String message) {
        super(message);
    }
}
