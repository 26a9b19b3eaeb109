package com.soldanor.adapters.metadata;

import com.soldanor.init.LogLevel;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.TransportBase;

/** The pool the calls to the metadata adapters run on (one for all adapter sets, made when first asked). */
public class ExecutorProvider {

    private static final ExecutorProvider instance = new ExecutorProvider();

    private TransportBase pool;

    public static ExecutorProvider getInstance() {
        return instance;
    }

    public synchronized TransportBase getExecutor(AdapterSetContext metadata) {
        if (pool == null) {
            pool = TransportBase.createDefault(new InitContext("metadata", LogLevel.ERROR, false, true, null), 2, 2, null, null);
        }
        return pool;
    }
}
