package com.soldanor.init;

/** The base of the server's checked exceptions that carry only a message. */
public class BaseException extends Exception {

    public BaseException(String msg) {
        super(msg);
    }
}
