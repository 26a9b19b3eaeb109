package com.soldanor.interfaces.metadata;

/** Thrown by a metadata adapter that accepts a new session only if an older one of the same client is closed. */
public class ConflictingSessionException extends CreditsException {

    private final String conflictingSessionID;

    public ConflictingSessionException(int clientErrorCode, String message, String clientErrorMsg,
            String conflictingSessionID) {
        super(clientErrorCode, message, clientErrorMsg);
        this.conflictingSessionID = conflictingSessionID;
    }

    public String getConflictingSessionID() {
        return conflictingSessionID;
    }
}
