package com.soldanor.registry;

import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;
import com.soldanor.limits.ClientLimits;
import com.soldanor.logging.CloseTask;
import com.soldanor.logging.ReleaseTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * The server-wide licence state: the licence in force and the one a renewal is loading.
 * A renewal resets the pending licence, loads and applies the licence server's answer to it and
 * commits it; {@link #notifyChange()} then hands the new limits to {@link ClientLimits}.
 * It starts with nothing granted.
 */
public class Session {

    private static final String TOKEN = "token";
    private static final String EDITION = "edition";
    private static final String LICENSE_TYPE = "license_type";
    private static final String GRACE_MINUTES = "grace_minutes";
    private static final String MAX_SESSIONS = "max_sessions";
    private static final String MAX_CPUS = "max_cpus";
    private static final String ADAPTER_SETS = "adapter_sets";
    private static final String MAX_MPN_DEVICES = "max_mpn_devices";
    private static final String MAX_SUBSCRIPTIONS = "max_subscriptions";

    /** The values of one licence; 0 and empty mean nothing granted. */
    private static final class Licence {
        Properties source = new Properties();
        String token;
        String edition;
        String licenseType;
        int graceMinutes;
        int maxSessions;
        int maxCpus;
        List<String> adapterSets = Collections.emptyList();
        int maxMpnDevices;
        int maxSubscriptions;
    }

    private Licence current = new Licence();

    private Licence pending = new Licence();

    /** The licence-details and client-libraries items of the monitor adapter, re-sent on a change. */
    private static volatile CloseTask closeTask;
    private static volatile ReleaseTask releaseTask;

    public static void setCloseTask(CloseTask task) {
        closeTask = task;
    }

    public static void setReleaseTask(ReleaseTask task) {
        releaseTask = task;
    }

    /** Id of the licence session last accepted. */
    private String id;

    /** Takes the token of the first answer of the licence server. */
    public synchronized void initialize(Properties properties) {
        current.token = properties.getProperty(TOKEN);
    }

    public synchronized String getToken() {
        return current.token;
    }

    /** Records the licence session id; true if it differs from the previous one. */
    public synchronized boolean acceptId(String sessionId) {
        boolean changed = !Objects.equals(id, sessionId);
        id = sessionId;
        return changed;
    }

    /** Minutes a renewal may go unanswered; 0 leaves it to the licence client. */
    public synchronized int getGraceMinutes() {
        return current.graceMinutes;
    }

    /** The adapter sets the licence in force grants. */
    public synchronized Collection<String> getAdapterSets() {
        return current.adapterSets;
    }

    /** A value of the licence in force as the licence server sent it, or null. */
    public synchronized String getProperty(String key) {
        return current.source.getProperty(key);
    }

    /** Edition of the licence in force, or null. */
    public synchronized String getEdition() {
        return current.edition;
    }

    /** Type of the licence in force, or null. */
    public synchronized String getLicenseType() {
        return current.licenseType;
    }

    /** Processors the licence in force allows; 0 if none granted. */
    public synchronized int getMaxCpus() {
        return current.maxCpus;
    }

    /** Subscriptions the licence in force allows; 0 if none granted. */
    public synchronized int getMaxSubscriptions() {
        return current.maxSubscriptions;
    }

    /** Starts a new pending licence with nothing granted. */
    public synchronized void reset() {
        pending = new Licence();
    }

    public synchronized void loadProperties(Properties properties) {
        pending.source = properties;
        pending.token = properties.getProperty(TOKEN);
        pending.edition = properties.getProperty(EDITION);
        pending.licenseType = properties.getProperty(LICENSE_TYPE);
        pending.graceMinutes = intOf(properties, GRACE_MINUTES);
    }

    public synchronized boolean applySessionLimits(Properties properties, Logger logger, boolean changed) {
        pending.maxSessions = intOf(properties, MAX_SESSIONS);
        logger.log(LogLevel.INFO, "Licence: sessions allowed: " + pending.maxSessions);
        return changed || pending.maxSessions != current.maxSessions;
    }

    public synchronized boolean applyServerLimits(Properties properties, Logger logger, boolean changed) {
        pending.maxCpus = intOf(properties, MAX_CPUS);
        int cpus = Runtime.getRuntime().availableProcessors();
        if (cpus > pending.maxCpus) {
            logger.warn("Licence: " + pending.maxCpus + " processors allowed, this machine has " + cpus);
        }
        return changed || pending.maxCpus != current.maxCpus;
    }

    public synchronized boolean applyAdapterLimits(Properties properties, Logger logger, boolean changed) {
        List<String> sets = new ArrayList<>();
        for (String set : properties.getProperty(ADAPTER_SETS, "").split(",")) {
            if (!set.trim().isEmpty()) {
                sets.add(set.trim());
            }
        }
        pending.adapterSets = Collections.unmodifiableList(sets);
        logger.log(LogLevel.INFO, "Licence: adapter sets allowed: " + sets);
        return changed || !pending.adapterSets.equals(current.adapterSets);
    }

    public synchronized boolean applyMpnLimits(Logger logger, boolean changed) {
        pending.maxMpnDevices = intOf(pending.source, MAX_MPN_DEVICES);
        logger.log(LogLevel.INFO, "Licence: MPN devices allowed: " + pending.maxMpnDevices);
        return changed || pending.maxMpnDevices != current.maxMpnDevices;
    }

    public synchronized boolean applySubscriptionLimits(Logger logger, boolean changed) {
        pending.maxSubscriptions = intOf(pending.source, MAX_SUBSCRIPTIONS);
        logger.log(LogLevel.INFO, "Licence: subscriptions allowed: " + pending.maxSubscriptions);
        return changed || pending.maxSubscriptions != current.maxSubscriptions;
    }

    /** The pending licence becomes the one in force. */
    public synchronized void commit() {
        current = pending;
        pending = new Licence();
    }

    /** Hands the limits of the licence in force to the server and re-sends the licence items. */
    public synchronized void notifyChange() {
        ClientLimits.grant(current.maxSessions, current.maxMpnDevices);
        CloseTask licence = closeTask;
        if (licence != null) {
            licence.close();
        }
        ReleaseTask libraries = releaseTask;
        if (libraries != null) {
            libraries.dispose();
        }
    }

    /** The whole number under the key; 0 when absent or not a number. */
    private static int intOf(Properties properties, String key) {
        try {
            return Integer.parseInt(properties.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
