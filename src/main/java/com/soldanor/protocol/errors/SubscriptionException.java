/*
 * Passes the code's number to the superclass. Several codes share a number, with KEY_FIELD_MISSING
 * and INVALID_SCHEMA both 23, so only getErrorCode tells them apart.
 */
package com.soldanor.protocol.errors;

import com.soldanor.protocol.ErrorCode;

/** A subscription refused by the metadata adapter's answers. */
public class SubscriptionException extends com.soldanor.request.errors.SubscriptionException {

    private final ErrorCode errorCode;

    public SubscriptionException(String msg, ErrorCode errorCode) {
        super(msg, errorCode.code);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
