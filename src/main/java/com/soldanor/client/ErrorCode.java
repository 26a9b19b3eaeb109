package com.soldanor.client;

/** The causes a session can be refused or ended with, as the client is told them. */
public enum ErrorCode {
    GENERIC(0), CLIENT_CLOSE(1), SERVER_CLOSE(2), NETWORK_ERROR(3), SESSION_LIMIT(4), EXPIRED(5), BIND_FAILED(6),
    RECONNECTED(7), CONFLICT(8), REFUSED(9);

    /** The number the client is told. */
    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /** The cause with the details of one occurrence. */
    public static final class Detailed {
        public final ErrorCode errorCode;
        public final int detail;
        public final String cause;

        Detailed(ErrorCode errorCode, int detail, String cause) {
            this.errorCode = errorCode;
            this.detail = detail;
            this.cause = cause;
        }
    }

    public Detailed withDetails(int detail, String cause) {
        return new Detailed(this, detail, cause);
    }

    /** The cause with no further details. */
    public Detailed describe() {
        return withDetails(code, null);
    }
}
