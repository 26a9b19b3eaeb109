package com.soldanor.io.bridge;

/** A call to the metadata adapter that did not give an answer. */
public class MetadataFailureException extends Exception {

    public MetadataFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
