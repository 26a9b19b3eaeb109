package com.soldanor.adapters.metadata;

/** The metadata adapter failed while handed a client request. */
public class AdapterException extends Exception {

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
