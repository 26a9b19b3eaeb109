package com.soldanor.metadata.bridge;

/**
 * A failure between the server and an adapter, raised while a request is handed over.
 */
public class BridgeException extends com.soldanor.init.ServerException {
    public BridgeException(String message) {
        super(message);
    }
}
