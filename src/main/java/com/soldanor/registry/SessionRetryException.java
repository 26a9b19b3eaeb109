package com.soldanor.registry;

/** A licence renewal failed after a long grace time; the caller may retry later. */
public class SessionRetryException extends SessionException {

    private static final long serialVersionUID = 1L;

    public SessionRetryException(String message) {
        super(message);
    }
}
