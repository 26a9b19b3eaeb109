package com.soldanor.core;

/** A failure of the session core. */
public class CoreException extends Exception {

    public CoreException(String message) {
        super(message);
    }
}
