package com.soldanor.metadata.bridge;

/** A failure on the way between the sessions and the adapters (BridgeStateException). */
public class BridgeStateException extends BridgeException {

    public BridgeStateException(String msg) {
        super(msg);
    }
}
