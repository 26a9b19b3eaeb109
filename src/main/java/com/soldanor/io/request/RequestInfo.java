package com.soldanor.io.request;

/**
 * What the request side knows of the connection a request came on; so far the details of
 * its listener.
 */
public class RequestInfo {

    private final Context details;

    public RequestInfo(Context details) {
        this.details = details;
    }

    /** The settings of the listener the request came on. */
    public Context getDetails() {
        return details;
    }
}
