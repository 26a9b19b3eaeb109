package com.soldanor.adapter.loader;

/** An adapter shared by the adapter sets could not be loaded. */
public class MetatableException extends Exception {

    public MetatableException(String message, Throwable cause) {
        super(message, cause);
    }
}
