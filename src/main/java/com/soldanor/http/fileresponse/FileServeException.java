package com.soldanor.http.fileresponse;

/**
 * Thrown when a static resource cannot be served.
 */
public class FileServeException extends Exception {

    public FileServeException(String message) {
        super(message);
    }
}
