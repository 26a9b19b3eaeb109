package com.soldanor.session.state;

/** A request for a session that does not exist (any more). */
public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }
}
