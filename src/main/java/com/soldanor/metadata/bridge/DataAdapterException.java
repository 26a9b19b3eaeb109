package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;

/** A failure on the way between the sessions and the adapters (DataAdapterException). */
public class DataAdapterException extends ServerException {

    public DataAdapterException(String msg) {
        super(msg);
    }
}
