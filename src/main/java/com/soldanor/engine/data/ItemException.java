package com.soldanor.engine.data;

/** A failure of a data adapter subscription. */
public class ItemException extends Exception {

    public ItemException(String message) {
        super(message);
    }
}
