package com.soldanor.http.chunked;

/**
 * Thrown when the charset of a message cannot be made out of its headers.
 */
public class ResolveException extends Exception {

    public ResolveException(String message) {
        super(message);
    }
}
