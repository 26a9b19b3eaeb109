package com.soldanor.internal;

import com.soldanor.adapters.DefaultMetadataProvider;
import com.soldanor.init.Config;
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.metadata.MetadataProvider;

/**
 * The server's internal adapters: the monitor data adapter (logging.SmartSubscriptionProvider),
 * which serves the server's statistics, licence details and log lines as items, with a metadata
 * adapter of default rules. They are mounted when the configuration key {@value #ENABLED_KEY}
 * is true.
 */
public class InternalAdapters {

    public static final String ENABLED_KEY = "adapters.internal";

    /** The name the monitor data adapter is made with. */
    public static final String MONITOR_NAME = "MONITOR";

    private static final String MONITOR_CLASS = "com.soldanor.logging.SmartSubscriptionProvider";

    public static boolean isEnabled() {
        return Config.getBoolean(ENABLED_KEY, "", false);
    }

    public static MetadataProvider createMetadataProvider() {
        return new DefaultMetadataProvider();
    }

    /**
     * The monitor data adapter. It is looked up by name: it comes with the server's monitoring
     * part, and a server built without it reports it here.
     */
    public static DataProvider createDataProvider() throws InternalAdapterException {
        try {
            return (DataProvider) Class.forName(MONITOR_CLASS).getConstructor(String.class).newInstance(MONITOR_NAME);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new InternalAdapterException("The monitor data adapter cannot be created: " + e, e);
        }
    }
}
