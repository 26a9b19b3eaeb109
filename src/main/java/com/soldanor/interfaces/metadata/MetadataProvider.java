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

    /** The items of a group: by default the names the group lists, separated by spaces. */
    default String[] getItems(String user, String sessionId, String group, String dataAdapter)
            throws ItemsException {
        return group.trim().isEmpty() ? new String[0] : group.trim().split(" +");
    }

    /** The fields of a schema: by default the names the schema lists, separated by spaces. */
    default String[] getSchema(String user, String sessionId, String group, String dataAdapter, String schema)
            throws ItemsException, SchemaException {
        return schema == null || schema.trim().isEmpty() ? new String[0] : schema.trim().split(" +");
    }

    default boolean isModeAllowed(String user, String item, Mode mode) {
        return true;
    }

    default boolean isSelectorAllowed(String user, String item, String selector) {
        return true;
    }

    default boolean isSnapshotAvailable(String user, String item) {
        return true;
    }

    /** The highest update frequency the user's subscription to the item may have; 0 means no limit. */
    default double getAllowedMaxItemFrequency(String user, String item) {
        return 0;
    }

    /**
     * A client opens a new session; throwing refuses it. A ConflictingSessionException names an older
     * session of the client to be closed first.
     */
    default void notifyNewSession(String user, String sessionId, Map clientContext)
            throws CreditsException, NotificationException {
    }

    /** A session ended. */
    default void notifySessionClose(String sessionId) throws NotificationException {
    }

    /** A message the client of a session sent, in the order sent; throwing refuses it. */
    default void notifyUserMessage(String user, String sessionId, String message)
            throws CreditsException, NotificationException {
    }
}
