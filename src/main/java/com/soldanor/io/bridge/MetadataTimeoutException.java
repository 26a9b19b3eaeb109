package com.soldanor.io.bridge;

/** A call to the metadata adapter that did not give an answer. */
public class MetadataTimeoutException extends Exception {

    public MetadataTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
