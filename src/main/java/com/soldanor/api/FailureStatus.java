package com.soldanor.api;

/**
 * Whether a failed request may be retried by the client, with its code and text.
 */
public enum FailureStatus {
    DEFAULT(0, "failed"), RECOVERABLE(1, "retry");

    public final int code;
    public final String message;

    FailureStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
