package com.soldanor.server.requests;

/** The items a shared subscription is for, and whether it is only a lease. */
public class ItemRequest {

    private final String[] items;
    private final boolean lease;

    public ItemRequest(String[] items, boolean lease) {
        this.items = items;
        this.lease = lease;
    }

    public String[] getItems() {
        return items;
    }

    public boolean isLease() {
        return lease;
    }
}
