package com.soldanor.adapters.metadata;

/** The metadata adapter could not take a client request at all (e.g. the session has none). */
public class AdapterRejectedException extends AdapterException {

    public AdapterRejectedException(String message) {
        super(message, null);
    }
}
