package com.soldanor.values.session;

/** Gives a pool its log channels: the primary one and the one for secure contexts. */
public class Helper {
    private static final Helper INSTANCE = new Helper();

    public static Helper instance() {
        return INSTANCE;
    }

    public static Channel primaryChannel(Settings settings) {
        return new Channel("com.soldanor.pool");
    }

    public static Channel secureChannel(Settings settings) {
        return new Channel("com.soldanor.pool.secure");
    }
}
