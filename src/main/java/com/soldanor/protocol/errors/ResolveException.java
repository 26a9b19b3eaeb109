package com.soldanor.protocol.errors;

import com.soldanor.protocol.ErrorCode;

/** A COMMAND-mode schema without its key or command field. */
public class ResolveException extends SubscriptionException {

    public ResolveException(String msg, ErrorCode errorCode) {
        super(msg, errorCode);
    }
}
