package com.soldanor.net.selector;

import com.soldanor.io.request.ConnectionPhase;

/** What the key of a connection was waiting for when the loop closed it, and the phase that means. */
public final class KeyInfo {

    private final KeyOperation operation;

    private KeyInfo(KeyOperation operation) {
        this.operation = operation;
    }

    public static KeyInfo of(KeyOperation operation) {
        return new KeyInfo(operation);
    }

    public KeyOperation getOperation() {
        return operation;
    }

    /** Active while the connection waited to write (the client took no data), idle otherwise. */
    public ConnectionPhase.PhaseType getPhase() {
        return operation == KeyOperation.write ? ConnectionPhase.PhaseType.ACTIVE : ConnectionPhase.PhaseType.IDLE;
    }

    @Override
    public String toString() {
        return operation.name();
    }
}
