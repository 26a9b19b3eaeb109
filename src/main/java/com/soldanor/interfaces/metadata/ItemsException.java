package com.soldanor.interfaces.metadata;

/** A metadata adapter refuses the item group of a subscription. */
public class ItemsException extends Exception {

    public ItemsException(String msg) {
        super(msg);
    }
}
