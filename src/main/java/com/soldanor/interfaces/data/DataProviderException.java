package com.soldanor.interfaces.data;

/** A data adapter could not be initialised. */
public class DataProviderException extends Exception {

    public DataProviderException(String message) {
        super(message);
    }
}
