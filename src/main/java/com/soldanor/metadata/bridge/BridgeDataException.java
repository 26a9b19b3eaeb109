package com.soldanor.metadata.bridge;

/** A failure between the server and an adapter: data of a request could not be handed over. */
public class BridgeDataException extends BridgeException {

    public BridgeDataException(String message) {
        super(message);
    }
}
