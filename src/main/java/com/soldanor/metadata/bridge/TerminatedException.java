package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;

/** A wait for a snapshot that ended without it (TerminatedException). */
public class TerminatedException extends ServerException {

    public TerminatedException(String msg) {
        super(msg);
    }
}
