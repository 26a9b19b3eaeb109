package com.soldanor.options;

import com.soldanor.init.Config;

/** Server-wide options read from the server configuration. */
public final class ServerOptions {

    /** Whether the monitor logs put the sample time at the start of each sample. */
    public static final String MONITOR_TIMESTAMPS = "monitor.timestamps";

    private ServerOptions() {
    }

    public static boolean useTimestamps() {
        return Config.getBoolean(MONITOR_TIMESTAMPS, "", false);
    }
}
