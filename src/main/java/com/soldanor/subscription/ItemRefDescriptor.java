package com.soldanor.subscription;

/**
 * How the updates of an item of a table subscription are written: those of a table whose
 * snapshot is pending are forced ahead of the batch, the key and command fields go typed, and
 * a filtered item is special (it cannot be passed on to a peer).
 */
public final class ItemRefDescriptor {

    private final TableSubscription table;

    ItemRefDescriptor(TableSubscription table) {
        this.table = table;
    }

    public boolean isLoopForced() {
        return table.isPending();
    }

    public boolean isTyped(int field) {
        return table.isCommandKey(field);
    }

    public boolean isSpecial() {
        return table.getFilter() != null;
    }
}
