package com.soldanor.engine.data;

/** A failure of a data adapter subscription. */
public class UnsubscribeException extends Exception {

    public UnsubscribeException(String message) {
        super(message);
    }
}
