package com.soldanor.subscription;

/** What a {@link Subscription} delivers: the item's entry in its table, and the table's fields. */
public final class SubscriptionSpec {

    private final ItemRef ref;

    SubscriptionSpec(ItemRef ref) {
        this.ref = ref;
    }

    public ItemEntry getItem() {
        return ref.getItem().getItems()[ref.getIndex() - 1];
    }

    public String[] getFields() {
        return ref.getItemNames();
    }
}
