package com.soldanor.init;

/**
 * Switches that the packed code tests and toggles; they carry no program data. Arrays of
 * this type (see GuardRegistry) stay null while the server runs.
 */
public class StartupGuard {

    private static volatile boolean started;
    private static volatile boolean enabled;
    private static volatile boolean tripped;
    private static volatile boolean active;
    private static volatile boolean set;

    public static boolean isStarted() {
        return started;
    }

    public static void setStarted(boolean value) {
        started = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isTripped() {
        return tripped;
    }

    public static void setTripped(boolean value) {
        tripped = value;
    }

    public static boolean isActive() {
        return active;
    }

    public static void require(boolean value) {
        active = value;
    }

    public static boolean isSet() {
        return set;
    }

    public static void set(boolean value) {
        set = value;
    }

    public static boolean isTriggered() {
        return false;
    }

    public static boolean isRunning() {
        return false;
    }
}
