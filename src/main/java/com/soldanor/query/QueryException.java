package com.soldanor.query;

/** The outcome of a stream flush that ends the request: drained (true) or with data still pending (false). */
public class QueryException extends Exception {

    public final boolean drained;

    public QueryException(boolean drained) {
        this.drained = drained;
    }

    public QueryException(String message) {
        super(message);
        this.drained = false;
    }
}
