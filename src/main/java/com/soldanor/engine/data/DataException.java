package com.soldanor.engine.data;

/** A failure of a data adapter subscription. */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
