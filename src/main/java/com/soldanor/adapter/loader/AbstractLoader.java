package com.soldanor.adapter.loader;

import com.soldanor.core.Environment;
import com.soldanor.init.Logger;
import com.soldanor.registry.Session;
import com.soldanor.values.session.TransportBase;

/** The adapter loader's base: the names of its internal adapter and the transport it hands to the data adapters. */
public abstract class AbstractLoader {

    /**
     * The events of the data adapters that the loader makes itself (the default and internal
     * ones) are applied in the adapter's thread; those of the adapters loaded from adapter sets
     * go through the transport's pool.
     */
    protected static final boolean dataMode = false;

    /** The name of the server's internal adapter, in the models and in each adapter set. */
    protected final String internalAdapterName = "MONITOR";

    /** The data adapter name under which the internal adapter is bound into each adapter set. */
    protected final String metatableName = "MONITOR";

    /** The libraries shared by every adapter loaded from a folder. */
    protected final ProviderClassLoader sharedLoader;

    private final TransportBase transport;

    protected AbstractLoader(Session session, TransportBase transport, Logger logger) {
        this.transport = transport;
        this.sharedLoader = new ProviderClassLoader("shared", Environment.getProviderRoot());
    }

    /** The pool that the events of the loaded data adapters go through. */
    TransportBase getTransport() {
        return transport;
    }
}
