package com.soldanor.init;

/** A named set of pool defaults, handed by TransportBase.create to the pool it builds. */
public final class Defaults {
    private final String name;

    private Defaults(String name) {
        this.name = name;
    }

    public static Defaults of(String name) {
        return new Defaults(name);
    }
}
