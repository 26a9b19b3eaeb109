/*
 * Holds probes registered from any thread in a copy-on-write list; getProbes returns that live
 * list, not a copy.
 */
package com.soldanor.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The monitoring views (probes) of the server's parts. */
public final class Registry {

    private static final List<Object> probes = new CopyOnWriteArrayList<>();

    private Registry() {
    }

    public static void register(Object probe) {
        probes.add(probe);
    }

    public static List<Object> getProbes() {
        return probes;
    }
}
