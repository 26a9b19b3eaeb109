package com.soldanor.io.bridge;

/** A call to the metadata adapter that did not give an answer. */
public class MetadataAccessException extends Exception {

    public MetadataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
