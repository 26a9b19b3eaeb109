package com.soldanor.protocol.errors;

import com.soldanor.protocol.ErrorCode;

/** A subscription refused by the session's own rights. */
public class SubscribeException extends SubscriptionException {

    public SubscribeException(String msg, ErrorCode errorCode) {
        super(msg, errorCode);
    }
}
