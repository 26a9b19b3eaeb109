package com.soldanor.request.errors;

/** A request not allowed in the state its session or table is in. */
public class RequestStateException extends Exception {

    public RequestStateException(String message) {
        super(message);
    }
}
