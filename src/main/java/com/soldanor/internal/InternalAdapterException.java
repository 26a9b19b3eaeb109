package com.soldanor.internal;

/** The server's internal adapter could not be created. */
public class InternalAdapterException extends Exception {

    public InternalAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
