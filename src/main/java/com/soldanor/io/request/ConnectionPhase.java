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

    /** The number and the text the session layer tells the client the connection ended with. */
    public final int code;
    public final String cause;

    public ConnectionPhase(PhaseType type) {
        this.type = type;
        this.code = type.ordinal();
        this.cause = type.name();
    }

    /** Ended by the client, between requests. */
    public boolean isClientClose() {
        return type == PhaseType.IDLE;
    }

    /** Ended by the server, on a client that did not take the data. */
    public boolean isServerClose() {
        return type == PhaseType.ACTIVE;
    }

    public boolean isNetworkError() {
        return type == PhaseType.FAILURE;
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
