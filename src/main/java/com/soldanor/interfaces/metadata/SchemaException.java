package com.soldanor.interfaces.metadata;

/** A metadata adapter refuses the field schema of a subscription. */
public class SchemaException extends Exception {

    public SchemaException(String msg) {
        super(msg);
    }
}
