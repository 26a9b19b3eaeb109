package com.soldanor.metadata.bridge;

/** A failure between the server and an adapter: an adapter refused a query. */
public class BridgeQueryException extends BridgeException {

    public BridgeQueryException(String message) {
        super(message);
    }
}
