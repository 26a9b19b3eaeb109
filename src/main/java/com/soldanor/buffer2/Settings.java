package com.soldanor.buffer2;

import com.soldanor.init.Config;

/**
 * Stream timing limits of the server (ms, from the configuration) and the retention settings of one
 * session's packet log.
 */
public class Settings {

    /** Window, delay and offset bounds applied to what a client asks. */
    public static final class Limits {
        public final long margin = Config.getLong("stream.window.margin", 0L);
        public final long maxWindow = Config.getLong("stream.window.max", 60000L);
        public final long defaultDelay = Config.getLong("stream.delay.default", 5000L);
        public final long minDelay = Config.getLong("stream.delay.min", 1000L);
        public final long maxDelay = Config.getLong("stream.delay.max", 60000L);
        public final long maxOffset = Config.getLong("stream.offset.max", Long.MAX_VALUE);
    }

    public static volatile Limits limits = new Limits();

    private final boolean urgent;
    private final long timeout;

    /** urgent: the log is trimmed first when over its byte limit; timeout: byte limit of the log. */
    public Settings(boolean urgent, long timeout) {
        this.urgent = urgent;
        this.timeout = timeout;
    }

    /**
     * The settings of a new session's log (session layer): urgent when its first connection already
     * held data; the byte limit is the session layer's setting.
     */
    public Settings(com.soldanor.client.ClientStream stream, com.soldanor.subscription.ItemDescriptor session,
            boolean urgent, com.soldanor.values.logging.SessionLogger logger) {
        this(urgent, Config.getLong("session.log.max_bytes", 1L << 20));
    }

    public static long getInterval() {
        return Config.getLong("stream.keepalive.interval", 5000L);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static float toFrequency(double updatesPerSecond) {
        return (float) updatesPerSecond;
    }

    public boolean isUrgent() {
        return this.urgent;
    }

    public long getTimeout() {
        return this.timeout;
    }
}
