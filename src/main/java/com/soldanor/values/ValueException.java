package com.soldanor.values;

/** A value that cannot be read. */
public class ValueException extends Exception {

    public ValueException(String message) {
        super(message);
    }
}
