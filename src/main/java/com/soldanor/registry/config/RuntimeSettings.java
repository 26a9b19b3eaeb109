package com.soldanor.registry.config;

import com.soldanor.init.Config;

/**
 * Settings read once the configuration is loaded.
 */
public class RuntimeSettings {

    public static volatile RuntimeSettings current = new RuntimeSettings();

    /** Sent packets are kept for reuse instead of being retained by the packet log. */
    public final boolean recycleTraffic = Config.getBoolean("stream.traffic.recycle", "", false);
}
