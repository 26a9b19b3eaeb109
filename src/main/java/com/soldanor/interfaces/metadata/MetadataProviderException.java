package com.soldanor.interfaces.metadata;

/** A metadata adapter could not be initialised. */
public class MetadataProviderException extends Exception {

    public MetadataProviderException(String message) {
        super(message);
    }
}
