package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;

/** A failure on the way between the sessions and the adapters (ItemException). */
public class ItemException extends ServerException {

    public ItemException(String msg) {
        super(msg);
    }
}
