package com.soldanor.request;

import com.soldanor.query.RequestOptions;
import com.soldanor.query.Response;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.subscription.TableSubscription;

/**
 * Follows the delivery of a subscribed table of a request: it refuses a session its policy
 * disables, and starts the per-item delivery counts of the table.
 */
class DeltaListener {

    private final Response response;
    private final ItemDescriptor session;
    private final String tableId;

    DeltaListener(Response response, ItemDescriptor session, String tableId, RequestOptions options) {
        this.response = response;
        this.session = session;
        this.tableId = tableId;
    }

    boolean isRefused() {
        return !session.isEnabled();
    }

    void attach(ItemDescriptor session, TableSubscription table) {
        table.buildStatistics();
        if (response.getRequestInfo().isDebugEnabled()) {
            response.getRequestInfo().debug("Table " + tableId + " of " + session.getUser() + " subscribed, "
                    + table.itemCount() + " items");
        }
    }
}
