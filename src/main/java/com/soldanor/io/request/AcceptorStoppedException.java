package com.soldanor.io.request;

/** Ends the accepting thread of a listener. */
public class AcceptorStoppedException extends Exception {

    public AcceptorStoppedException(Exception cause) {
        super(cause);
    }
}
