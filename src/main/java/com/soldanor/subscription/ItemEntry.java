package com.soldanor.subscription;

import com.soldanor.init.ServerException;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.p.text.Token;

/** One item of a {@link TableSubscription}: its key, snapshot availability and limits. */
public class ItemEntry {

    private final ItemKey item;
    private final boolean snapshotAvailable;
    private final TableSubscription owner;
    private int bufferSize;
    private int minPeriod;

    public ItemEntry(String itemName, Context context, boolean snapshotAvailable, TableSubscription owner) {
        this.item = new ItemKey(itemName, context);
        this.snapshotAvailable = snapshotAvailable;
        this.owner = owner;
    }

    public ItemEntry(ItemEntry other, TableSubscription owner) {
        this.item = other.item;
        this.snapshotAvailable = other.snapshotAvailable;
        this.owner = owner;
        this.bufferSize = other.bufferSize;
        this.minPeriod = other.minPeriod;
    }

    public ItemEntry(ItemEntry other, String newName) {
        this.item = new ItemKey(newName, other.item.data);
        this.snapshotAvailable = other.snapshotAvailable;
        this.owner = other.owner;
        this.bufferSize = other.bufferSize;
        this.minPeriod = other.minPeriod;
    }

    public ItemKey getItem() {
        return item;
    }

    /** The key of the item, as the session's registry of subscriptions knows it. */
    public ItemKey getKey() {
        return item;
    }

    public boolean isSnapshotAvailable() {
        return snapshotAvailable;
    }

    /** The buffer size; 0 means unlimited. */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /** The least time between two updates, in ms; 0 means unlimited. */
    public void setMinPeriod(int minPeriod) {
        this.minPeriod = minPeriod;
    }

    public int getMinPeriod() {
        return minPeriod;
    }

    /** Takes the limits of the same item of another copy of the table. */
    public void syncFrom(ItemEntry other) throws ServerException {
        if (!item.equals(other.item)) {
            throw new ServerException("Item " + other.item + " cannot replace " + item, true);
        }
        this.bufferSize = other.bufferSize;
        this.minPeriod = other.minPeriod;
    }

    /** The delivery statistics of this item, as item {@code index} (from 1) of its table. */
    public Subscription createSubscription(int index) {
        return new Subscription(new ItemRef(new ItemGroup(owner), index, new Token(index)));
    }
}
