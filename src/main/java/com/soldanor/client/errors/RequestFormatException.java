package com.soldanor.client.errors;

/** A client request that is not well formed. */
public class RequestFormatException extends Exception {

    public RequestFormatException(String message) {
        super(message);
    }
}
