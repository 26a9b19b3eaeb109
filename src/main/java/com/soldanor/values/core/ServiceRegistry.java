/*
 * A single shared registry: createMonitor makes a Monitor, records it and returns it, so
 * getMonitors lists every monitor made so far.
 */
package com.soldanor.values.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Makes and keeps the monitors of the server's selector loops. */
public final class ServiceRegistry {

    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    /**
     * Copy-on-write lets callers iterate the live list while other threads add monitors.
     */
    private final List<Monitor> monitors = new CopyOnWriteArrayList<>();

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public Monitor createMonitor() {
        Monitor monitor = new Monitor();
        monitors.add(monitor);
        return monitor;
    }

    public List<Monitor> getMonitors() {
        return monitors;
    }
}
