package com.soldanor.request.errors;

/** A subscription request whose constraint parameters do not fit together. */
public class ConstraintException extends RequestFormatException {

    public ConstraintException(String msg) {
        super(msg);
    }
}
