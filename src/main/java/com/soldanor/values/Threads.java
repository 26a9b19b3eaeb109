package com.soldanor.values;

import java.lang.management.ManagementFactory;

/** Thread counts of the JVM. */
public final class Threads {

    private Threads() {
    }

    /** The live threads of the JVM. */
    public static int count() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }
}
