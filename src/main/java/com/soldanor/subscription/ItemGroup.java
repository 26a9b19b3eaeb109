package com.soldanor.subscription;

import com.soldanor.interfaces.metadata.Mode;

/** The table subscription that the {@link ItemRef}s of its items point to. */
public class ItemGroup {

    private final TableSubscription item;

    public ItemGroup(TableSubscription item) {
        this.item = item;
    }

    public TableSubscription getItem() {
        return item;
    }

    public Mode getMode() {
        return item.getMode();
    }
}
