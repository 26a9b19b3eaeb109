package com.soldanor.request;

import com.soldanor.query.Response;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.subscription.Subscription;
import com.soldanor.subscription.TableSubscription;

/** Ends the subscriptions of a request: each item's delivery is closed and the table marked ended. */
class SubscriptionManager {

    SubscriptionManager(Response response, ItemDescriptor session, String name, boolean extended, boolean plain) {
    }

    void unsubscribe(ItemDescriptor item, TableSubscription table) {
        if (!table.isEnded()) {
            for (Subscription s : table.getStatistics()) {
                s.close();
            }
            table.markEnded();
        }
    }
}
