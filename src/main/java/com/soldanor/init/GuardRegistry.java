package com.soldanor.init;

/** Holder of the guard array that the packed code tests; it stays null. */
public class GuardRegistry {

    private static StartupGuard[] guards;

    public static StartupGuard[] current() {
        return guards;
    }

    public static void install(StartupGuard[] value) {
        guards = value;
    }
}
