package com.soldanor.registry;

/** The licence server refused the licence, or its answer could not be accepted. */
public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionException(String message) {
        super(message);
    }
}
