package com.soldanor.request;

/** Why a subscription request is refused before its items are asked for, with the client's number. */
public enum ErrorCodes {
    NO_METADATA(17),
    UNSUPPORTED_MODE(24),
    REFUSED(19);

    public final int code;

    ErrorCodes(int code) {
        this.code = code;
    }
}
