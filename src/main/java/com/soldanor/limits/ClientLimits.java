package com.soldanor.limits;

import com.soldanor.values.session.Settings;

/**
 * The server's limits: the client sessions and MPN devices the licence grants (none at start;
 * set by registry.Session), and the check of a pool's settings before the pool opens.
 */
public class ClientLimits {

    private static volatile ClientLimits granted = new ClientLimits(0, 0);

    private final Integer maxSessions;

    private final Integer maxMPNDevices;

    private ClientLimits(int maxSessions, int maxMPNDevices) {
        this.maxSessions = maxSessions;
        this.maxMPNDevices = maxMPNDevices;
    }

    /** Puts the limits of a new licence in force. */
    public static void grant(int maxSessions, int maxMPNDevices) {
        granted = new ClientLimits(maxSessions, maxMPNDevices);
    }

    public static ClientLimits sessionLimits() {
        return granted;
    }

    public static ClientLimits deviceLimits() {
        return granted;
    }

    public Integer getMaxSessions() {
        return maxSessions;
    }

    public Integer getMaxMPNDevices() {
        return maxMPNDevices;
    }

    /** A pool's thread counts cannot be negative. */
    public static void validate(Settings settings) {
        if (settings.getPrimaryConcurrency() < 0 || settings.getSecondaryConcurrency() < 0)
            throw new IllegalArgumentException("Negative thread count for pool " + settings.getName());
    }
}
