package com.soldanor.stream;

/** A stream request that the session cannot serve. */
public class SubscriptionException extends Exception {

    public SubscriptionException(String message) {
        super(message);
    }
}
