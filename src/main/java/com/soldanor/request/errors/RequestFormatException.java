package com.soldanor.request.errors;

/** A subscription request whose parameters are missing or malformed. */
public class RequestFormatException extends Exception {

    public RequestFormatException(String msg) {
        super(msg);
    }
}
