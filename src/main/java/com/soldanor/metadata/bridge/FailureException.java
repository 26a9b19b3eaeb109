package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;

/** A wait for a snapshot that ended without it (FailureException). */
public class FailureException extends ServerException {

    public FailureException(String msg) {
        super(msg);
    }
}
