package com.soldanor.io.request;

import com.soldanor.init.Config;
import com.soldanor.values.ConnectionStats;
import com.soldanor.values.core.ChannelSettings;
import com.soldanor.values.handler.RequestHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pauses a listener's accepting under load: while the server has as many open connections
 * as "net.accept.max_connections" allows, new ones are refused (closed at once). The limit is 0,
 * none, unless the configuration sets it.
 */
public class AcceptPolicy {

    private static volatile int maxConnections;

    private final int limit;
    private final List<ChannelSettings> settings = new CopyOnWriteArrayList<>();
    private final List<RequestHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile long pauseStart;
    private volatile long pausedMillis;
    private volatile long peakLoad;
    private volatile java.util.function.LongConsumer pauseSink;

    public AcceptPolicy(Context context, Config config) {
        this.limit = maxConnections;
    }

    /** Reads the limit that the policies made afterwards apply. */
    public static void configure(Config config) {
        maxConnections = Config.getInt("net.accept.max_connections", 0);
    }

    /** Where the length of each pause goes when it ends. */
    public void onPause(java.util.function.LongConsumer sink) {
        pauseSink = sink;
    }

    public void start() {
        started = true;
    }

    public void registerSettings(ChannelSettings channelSettings) {
        settings.add(channelSettings);
    }

    public void registerHandler(RequestHandler handler) {
        handlers.add(handler);
    }

    public RequestHandler createRequestHandler(AcceptorControl control, ChannelSettings channelSettings) {
        return new RequestHandler(control, channelSettings);
    }

    public boolean isEnabled() {
        return limit > 0;
    }

    /** Whether a connection accepted now is to be refused; notes when a pause starts and ends. */
    public synchronized boolean shouldRefuse() {
        boolean refuse = started && ConnectionStats.INSTANCE.getOpen() >= limit;
        long now = System.currentTimeMillis();
        if (refuse && pauseStart == 0) {
            pauseStart = now;
        } else if (!refuse && pauseStart != 0) {
            pausedMillis += now - pauseStart;
            if (pauseSink != null) {
                pauseSink.accept(now - pauseStart);
            }
            pauseStart = 0;
        }
        return refuse;
    }

    /** Notes the load the listener saw after handling a connection. */
    public void report(String statsName, long load) {
        if (load > peakLoad) {
            peakLoad = load;
        }
    }

    /** Milliseconds the listener refused connections, the current pause included. */
    public synchronized long getPausedMillis() {
        return pausedMillis + (pauseStart == 0 ? 0 : System.currentTimeMillis() - pauseStart);
    }

    public long getPeakLoad() {
        return peakLoad;
    }
}
