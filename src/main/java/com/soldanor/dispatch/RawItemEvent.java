package com.soldanor.dispatch;

/**
 * The handle a smart data adapter is given for a subscribed item and passes back with its
 * events; it leads to the item's state until the item is unsubscribed.
 */
public class RawItemEvent {

    public final String name;
    volatile ItemState state;

    RawItemEvent(String name, ItemState state) {
        this.name = name;
        this.state = state;
    }

    @Override
    public String toString() {
        return "handle of item " + name;
    }
}
