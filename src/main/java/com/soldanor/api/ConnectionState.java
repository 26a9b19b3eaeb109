package com.soldanor.api;

/**
 * The connection state a session announces to its client, with its code and text.
 */
public enum ConnectionState {
    DEFAULT(0, "closed"), RECOVERABLE(1, "recoverable"), NOT_AVAILABLE(2, "not available");

    public final int code;
    public final String message;

    ConnectionState(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ConnectionState resolve() {
        return this;
    }
}
