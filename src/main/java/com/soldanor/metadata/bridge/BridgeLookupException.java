package com.soldanor.metadata.bridge;

/** A failure between the server and an adapter: an adapter or table asked for was not found. */
public class BridgeLookupException extends BridgeException {

    public BridgeLookupException(String message) {
        super(message);
    }
}
