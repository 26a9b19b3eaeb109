package com.soldanor.metadata.bridge;

/** An adapter shared by the adapter sets could not be mounted. */
public class BindingException extends Exception {

    public BindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
