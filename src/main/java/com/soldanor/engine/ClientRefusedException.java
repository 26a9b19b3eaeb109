package com.soldanor.engine;

import com.soldanor.client.ErrorCode;
import com.soldanor.client.errors.RequestRefusedException;

/** A new session refused by the metadata adapter, with the code and message it gave for the client. */
public class ClientRefusedException extends RequestRefusedException {

    public final String requestId;

    public ClientRefusedException(String requestId, String message, int clientCode, String clientMessage) {
        super(message, ErrorCode.REFUSED.withDetails(clientCode, clientMessage));
        this.requestId = requestId;
    }
}
