package com.soldanor.client.errors;

import com.soldanor.client.ErrorCode;

/** A client request refused by the server, with the error the client is told. */
public class RequestRefusedException extends Exception {

    private final ErrorCode.Detailed errorCode;

    public RequestRefusedException(String message, ErrorCode.Detailed errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode.Detailed getErrorCode() {
        return errorCode;
    }
}
