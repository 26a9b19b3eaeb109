package com.soldanor.registry;

/**
 * A fault of the service registry's environment: the registry is not configured, a service
 * was asked for with another session, or its creation failed or recursed.
 */
public class Environment extends Exception {

    private static final long serialVersionUID = 1L;

    /** Always non-null: the code that tests it works only on this value. */
    private static final String MARKER = Environment.class.getName();

    public Environment(String message) {
        super(message);
    }

    /** A value that is never null. */
    public static String getMarker() {
        return MARKER;
    }
}
