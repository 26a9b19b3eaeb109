package com.soldanor.client.errors;

/** A client request whose parameters cannot be used. */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(String message) {
        super(message);
    }
}
