package com.soldanor.request.errors;

import com.soldanor.request.ErrorCodes;
import com.soldanor.subscription.Table;

/** A refused subscription: the code the client is sent, and the table it concerns. */
public class SubscriptionException extends Exception {

    private final int code;
    private Table table;

    public SubscriptionException(String msg, ErrorCodes code) {
        this(msg, code.code);
    }

    protected SubscriptionException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }
}
