package com.soldanor.metadata.bridge;

import com.soldanor.init.ServerException;
import com.soldanor.values.connection.CompletionListener;

/** A task the metadata side may run on the table it was given with. */
public interface PendingTask extends TableLookup {

    void execute() throws ServerException, ItemException, BridgeException;

    CompletionListener getCompletion();
}
