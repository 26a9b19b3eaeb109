package com.soldanor.interfaces.metadata;

/** Thrown by a metadata adapter to refuse a client request, with the code and message the client is told. */
public class CreditsException extends Exception {

    private final int clientErrorCode;
    private final String clientErrorMsg;

    public CreditsException(int clientErrorCode, String message, String clientErrorMsg) {
        super(message);
        this.clientErrorCode = clientErrorCode;
        this.clientErrorMsg = clientErrorMsg;
    }

    public int getClientErrorCode() {
        return clientErrorCode;
    }

    public String getClientErrorMsg() {
        return clientErrorMsg;
    }
}
