package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;

/** A failure on the way between the sessions and the adapters (DeliveryException). */
public class DeliveryException extends ServerException {

    public DeliveryException(String msg) {
        super(msg);
    }
}
