package com.soldanor.request.errors;

/** A request of a session refused (e.g. by its limits or its state). */
public class RequestRejectedException extends Exception {

    public RequestRejectedException(String message) {
        super(message);
    }
}
