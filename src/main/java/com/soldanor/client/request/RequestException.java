package com.soldanor.client.request;

/** A request of a session that could not be carried out. */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
