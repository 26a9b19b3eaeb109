package com.soldanor.interfaces.data;

import java.io.File;
import java.util.Map;

/**
 * A data adapter: the source of the updates of the items it is asked for. The server creates
 * it, calls {@link #init}, hands it a listener and then subscribes and unsubscribes items.
 */
public interface DataProvider {

    /** Called once, with the adapter's parameters and the folder of its adapter set. */
    void init(Map params, File configDir) throws DataProviderException;

    /** The listener that receives the adapter's events; set before the first subscription. */
    void setListener(ItemEventListener listener);

    /** Starts sending the updates of the item, beginning with its snapshot when one is requested. */
    void subscribe(String item, boolean snapshotRequested) throws SubscriptionException, FailureException;

    /** Stops sending the updates of the item. */
    void unsubscribe(String item) throws SubscriptionException, FailureException;

    /** True when the adapter sends a snapshot of the item before its updates. */
    boolean isSnapshotAvailable(String item);
}
