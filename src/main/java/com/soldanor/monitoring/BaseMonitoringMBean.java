package com.soldanor.monitoring;

/** Base of the sampled beans of adapters and extensions; monitoring is on while the server samples. */
public abstract class BaseMonitoringMBean {

    private static volatile boolean monitoring;

    /** Set by the sampling timer when it starts and stops. */
    public static void setMonitoring(boolean on) {
        monitoring = on;
    }

    public boolean isMonitoringEnabled() {
        return monitoring;
    }

    public abstract void takeSample();
}
