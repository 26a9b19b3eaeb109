package com.soldanor.metadata.bridge;

/** A switch that the packed code of the binder tests and toggles; it carries no program data. */
public class Bootstrap {

    private static volatile boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}
