package com.soldanor.control.errors;

/** A request the session refuses in its present state. */
public class RejectedException extends Exception {

    public RejectedException(String message) {
        super(message);
    }
}
