package com.soldanor.interfaces.metadata;

import java.io.File;
import java.util.Map;

/**
 * A metadata adapter: it decides what the sessions of its adapter set may do. Every method but
 * {@link #init} has a default answer, so an adapter implements only the rules it changes.
 */
public interface MetadataProvider {

    /** Called once, with the adapter's parameters and the folder of its adapter set. */
    void init(Map params, File configDir) throws MetadataProviderException;

    /**
     * The buffer size that the user's subscription to the item may use in the given session;
     * 0 means no limit.
     */
    default int getAllowedBufferSize(String user, String item, String sessionId) {
        return 0;
    }
}
