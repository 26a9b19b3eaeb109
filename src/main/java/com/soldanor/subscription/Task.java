package com.soldanor.subscription;

import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.init.ServerException;
import com.soldanor.values.connection.CompletionListener;

/**
 * A task to be run on a table.
 */
public interface Task {

    /**
     * Returns the listener to be notified when this task completes.
     */
    CompletionListener getCompletion();

    /**
     * Runs this task on the given table.
     */
    void execute(Table table) throws ServerException, ItemException, BridgeException;

}
