package com.soldanor.interfaces.data;

/**
 * A data adapter that is handed a handle per subscribed item and passes it back to the
 * listener's {@code smart*} methods instead of the item name.
 */
public interface SmartDataProvider extends DataProvider {

    /** Starts sending the updates of the item, addressed to the listener by the given handle. */
    void subscribe(String item, Object handle, boolean snapshotRequested) throws SubscriptionException, FailureException;
}
