/*
 * Collects acceptor controls in a static list and shuts each one down from a JVM shutdown hook.
 */
package com.soldanor.util;

import com.soldanor.io.request.AcceptorControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners to stop when the JVM shuts down. */
public final class ShutdownRegistry {

    /**
     * Copy-on-write, so a register call during shutdownAll neither fails nor changes the loop
     * already running.
     */
    private static final List<AcceptorControl> controls = new CopyOnWriteArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(ShutdownRegistry::shutdownAll, "shutdown"));
    }

    private ShutdownRegistry() {
    }

    public static void register(AcceptorControl control) {
        controls.add(control);
    }

    /** Stops every registered listener. */
    public static void shutdownAll() {
        for (AcceptorControl control : controls) {
            control.shutdown();
        }
    }
}
