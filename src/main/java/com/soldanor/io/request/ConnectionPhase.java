package com.soldanor.io.request;

/** The state a connection was in when it failed or was closed. */
public class ConnectionPhase {

    /** The kind of the phase. */
    public enum PhaseType {
        /** Waiting for the client, as between requests. */
        IDLE,
        /** Sending to a client that does not take the data. */
        ACTIVE,
        /** A read or write failed. */
        FAILURE;

        public static PhaseType active() {
            return ACTIVE;
        }

        public ConnectionPhase create() {
            return new ConnectionPhase(this);
        }
    }

    public static final PhaseType FAILURE = PhaseType.FAILURE;

    private final PhaseType type;

    public ConnectionPhase(PhaseType type) {
        this.type = type;
    }

    public PhaseType getType() {
        return type;
    }

    /** Whether the connection ended in a way the client did not ask for. */
    public boolean isUnexpected() {
        return type == PhaseType.FAILURE;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
