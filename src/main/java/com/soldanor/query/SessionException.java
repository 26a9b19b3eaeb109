package com.soldanor.query;

import com.soldanor.query.items.ItemSubscription;

/** A failure of a client session while a request was dispatched: the request and the text it failed with. */
public class SessionException extends Exception {

    private final ItemSubscription subscription;

    public SessionException(ItemSubscription subscription, String message) {
        super(message);
        this.subscription = subscription;
    }

    public ItemSubscription getSubscription() {
        return subscription;
    }

    /** The text of the failure, as shown to the user. */
    public String getPrettyString() {
        return getMessage();
    }
}
