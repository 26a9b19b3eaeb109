package com.soldanor.core;

/** A service (the metadata adapter) refused a client request: the code and message the client is told. */
public class ServiceException extends Exception {

    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
