package com.soldanor.http.chunked;

/**
 * A failure to be answered with the given HTTP status.
 */
public class HttpException extends Exception {

    private final int status;
    private final String reason;
    private final boolean closeConnection;

    public HttpException(String url, int status, String reason, String detail) {
        this(url, status, reason, false, detail);
    }

    /**
     * @param closeConnection true when the rest of the message was not read, so that the
     *            connection cannot serve a further request
     */
    public HttpException(String url, int status, String reason, boolean closeConnection, String detail) {
        super(detail);
        this.status = status;
        this.reason = reason;
        this.closeConnection = closeConnection;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public boolean isCloseConnection() {
        return closeConnection;
    }
}
