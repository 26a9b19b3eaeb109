package com.soldanor.metadata.bridge;

/** An adapter set that the server cannot start without could not be mounted. */
public class MountException extends Exception {

    public MountException(String message, Throwable cause) {
        super(message, cause);
    }
}
