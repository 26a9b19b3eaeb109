package com.soldanor.dispatch;

import com.soldanor.init.Config;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.metadata.bridge.Context;

/**
 * The data dispatcher's rules for subscriptions: the modes it delivers and the frequency it
 * prefilters updates at (setting {@code dispatch.max_frequency}, 0 = none).
 */
public class Dispatcher {

    private static final Dispatcher instance = new Dispatcher(Config.getDouble("dispatch.max_frequency", 0));

    private final double maxFrequency;

    Dispatcher(double maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    public static Dispatcher getInstance() {
        return instance;
    }

    /** Every mode is delivered, COMMAND included. */
    public boolean isModeSupported(String item, Context context, Mode mode) {
        return mode != null;
    }

    public double getMaxFrequency(String item, Context context) {
        return maxFrequency;
    }
}
