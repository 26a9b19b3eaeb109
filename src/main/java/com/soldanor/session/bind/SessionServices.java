package com.soldanor.session.bind;

import com.soldanor.engine.buffer2.SessionHooks;
import com.soldanor.init.Config;
import com.soldanor.limits.ClientLimits;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;

/** The shared services of the session layer: the table of sessions, the session limit, the session timer. */
public class SessionServices extends SharedService {

    /** The most sessions the licence grants; 0 for none counted. */
    public interface Limits {
        int getMaxSessions();
    }

    public final SessionTable engine = new SessionTable(this);
    public final Limits limits = () -> ClientLimits.sessionLimits().getMaxSessions();
    public final Timer scheduler = new Timer("session timer", true);
    /** The most milliseconds a session lives (setting of the session layer's own); no limit by default. */
    public final long sessionTimeoutMillis = Config.getLong("session.max_lifetime_ms", Long.MAX_VALUE);
    /** The mounted adapter sets by name, whose metadata adapters are asked about the sessions. */
    public volatile Map<String, MountPoint> adapters = Collections.emptyMap();

    public SessionServices() throws Environment {
        super(SessionServices.class.getName());
    }

    /** Starts the session layer on the given adapter sets: its requests are taken from now on. */
    public static void start(Map<String, MountPoint> adapters) {
        SharedService.getInstance(SessionServices.class).adapters = adapters;
        SessionBinder2.getServices();
        SessionHooks.start();
    }
}
