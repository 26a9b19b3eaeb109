package com.soldanor.server;

import com.soldanor.server.objects.ClientSession;

/** A shared subscription that cannot be had, with the cause and the key. */
public class SubscriptionException extends Exception {

    public final ClientSession cause;
    public final String key;

    public SubscriptionException(ClientSession cause, String message, String key) {
        this(cause, message, key, null);
    }

    public SubscriptionException(ClientSession cause, String message, String key, String description) {
        super(message + key + (description == null ? "" : " " + description));
        this.cause = cause;
        this.key = key;
    }
}
