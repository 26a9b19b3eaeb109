package com.soldanor.buffer2;

import com.soldanor.client.ErrorCode;

/** A session's end notice: the cause it is closed with, as sent to its client. */
public class SessionEngine {

    /** The cause and its details. */
    public static final class Status {
        public final ErrorCode errorCode;
        public final int code;
        public final String message;

        Status(ErrorCode errorCode, int code, String message) {
            this.errorCode = errorCode;
            this.code = code;
            this.message = message;
        }
    }

    public final Status status;

    public SessionEngine(ErrorCode.Detailed cause) {
        this.status = new Status(cause.errorCode, cause.detail, cause.cause == null ? cause.errorCode.name() : cause.cause);
    }
}
