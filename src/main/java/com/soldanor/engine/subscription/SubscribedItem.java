package com.soldanor.engine.subscription;

/** An item subscribed in a session: its id there and its {@link ItemInfo}. */
public class SubscribedItem {

    private final int id;
    private final ItemInfo info;

    public SubscribedItem(int id, ItemInfo info) {
        this.id = id;
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public ItemInfo getInfo() {
        return info;
    }
}
