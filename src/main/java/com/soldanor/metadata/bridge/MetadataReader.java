/*
 * Passes a session's subscription questions (items, schema, mode, selector, snapshot, buffer size,
 * item frequency) to the bound MetadataProvider and returns its answers as given. Each method
 * wraps a RuntimeException from the provider in a MetadataException, while an ItemsException or
 * SchemaException from the provider reaches the caller unwrapped.
 */
package com.soldanor.metadata.bridge;

import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.SchemaException;

/**
 * The questions a session's subscriptions put to the metadata adapter of its adapter set; a
 * failure of the adapter itself comes out as a {@link MetadataException}.
 */
public class MetadataReader {

    private final MetadataProvider provider;
    /**
     * Fixed for the life of the reader; only getItems, getSchema and getAllowedBufferSize hand it
     * to the provider.
     */
    private final String sessionId;

    public MetadataReader(MetadataProvider provider, String sessionId) {
        this.provider = provider;
        this.sessionId = sessionId;
    }

    public String[] getItems(String user, String group, String adapter, String contextId)
            throws ItemsException, MetadataException {
        try {
            // The provider takes the session between user and group, which differs from this
            // method's own parameter order.
            return provider.getItems(user, sessionId, group, adapter);
        } catch (RuntimeException e) {
            // Keeps adapter failures apart from an ItemsException, which the provider uses to
            // refuse the request itself.
            throw new MetadataException(e);
        }
    }

    public String[] getSchema(String user, String group, String adapter, String contextId, String schema)
            throws ItemsException, SchemaException, MetadataException {
        try {
            // Same argument order as getItems, with the schema name last.
            return provider.getSchema(user, sessionId, group, adapter, schema);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }

    public boolean isModeAllowed(String user, String item, String contextId, Mode mode) throws MetadataException {
        try {
            return provider.isModeAllowed(user, item, mode);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }

    public boolean isSelectorAllowed(String user, String item, String contextId, String selector)
            throws MetadataException {
        try {
            return provider.isSelectorAllowed(user, item, selector);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }

    public boolean isSnapshotAvailable(String user, String item, String contextId) throws MetadataException {
        try {
            return provider.isSnapshotAvailable(user, item);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }

    public int getAllowedBufferSize(String user, String item, String contextId) throws MetadataException {
        try {
            // Here the session goes last, after user and item.
            return provider.getAllowedBufferSize(user, item, sessionId);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }

    public double getAllowedMaxItemFrequency(String user, String item, String contextId) throws MetadataException {
        try {
            return provider.getAllowedMaxItemFrequency(user, item);
        } catch (RuntimeException e) {
            throw new MetadataException(e);
        }
    }
}
