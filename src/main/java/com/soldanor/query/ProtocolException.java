package com.soldanor.query;

/**
 * Thrown when a request breaks the HTTP protocol, e.g. a malformed request line, header or
 * parameter; it is answered with 400.
 */
public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
