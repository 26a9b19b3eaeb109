package com.soldanor.io.request;

import com.soldanor.init.Config;

/** Whether the bytes sent on stream connections are traced; read once from the configuration. */
public final class TraceSettings {

    public static final TraceSettings current = new TraceSettings(Config.getBoolean("stream.trace"));

    public final boolean enabled;

    private TraceSettings(boolean enabled) {
        this.enabled = enabled;
    }
}
