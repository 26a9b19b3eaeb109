package com.soldanor.interfaces.data;

/** A data adapter failed while handling a request. */
public class FailureException extends Exception {

    public FailureException(String message) {
        super(message);
    }
}
