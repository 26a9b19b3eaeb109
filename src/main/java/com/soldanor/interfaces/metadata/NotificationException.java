package com.soldanor.interfaces.metadata;

/** Thrown by a metadata adapter that could not handle a notification. */
public class NotificationException extends Exception {

    public NotificationException(String message) {
        super(message);
    }
}
