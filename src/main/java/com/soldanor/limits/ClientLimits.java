package com.soldanor.limits;

import com.soldanor.jmx.EditionDetailsMBean;
import com.soldanor.jmx.ServerMBean;
import com.soldanor.jmx.ServerSocketMBean;
import com.soldanor.logging.TabCollector;
import com.soldanor.logging.TextCollector;
import com.soldanor.monitoring.InfoSource;
import com.soldanor.monitoring.ServerStatistics;
import com.soldanor.values.session.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's limits: the client sessions and MPN devices the licence grants (none at start;
 * set by registry.Session; the operator may set lower caps), and the check of a pool's settings
 * before the pool opens. It is also the monitoring registry: the statistics, the beans they are
 * read from, and the collectors and items fed with every sample ({@link #sample()}).
 */
public class ClientLimits {

    private static volatile ClientLimits granted = new ClientLimits(0, 0);

    /** The client sessions open now. */
    private static final java.util.concurrent.atomic.AtomicInteger currentSessions = new java.util.concurrent.atomic.AtomicInteger();

    /** Sessions opened since start. */
    private static final java.util.concurrent.atomic.AtomicLong totalSessions = new java.util.concurrent.atomic.AtomicLong();

    /** Caps set by the operator (JMX), or null: they can only lower what the licence grants. */
    private static volatile Integer sessionCap;
    private static volatile Integer deviceCap;

    private static volatile ServerStatistics statistics;
    private static volatile ServerMBean serverMBean;
    private static volatile EditionDetailsMBean editionDetailsMBean;
    private static final Map<String, ServerSocketMBean> socketMBeans = new ConcurrentHashMap<>();
    private static final List<TextCollector> textCollectors = new CopyOnWriteArrayList<>();
    private static final List<TabCollector> tabCollectors = new CopyOnWriteArrayList<>();
    private static final List<InfoSource> sources = new CopyOnWriteArrayList<>();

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

    public static ClientLimits getInstance() {
        return granted;
    }

    /** Counts sessions opened (1) and closed (-1). */
    public static void countSession(int delta) {
        currentSessions.addAndGet(delta);
        if (delta > 0)
            totalSessions.addAndGet(delta);
    }

    public int getCurrentSessions() {
        return currentSessions.get();
    }

    public long getTotalSessions() {
        return totalSessions.get();
    }

    public static void setSessionCap(Integer cap) {
        sessionCap = cap;
    }

    public static void setDeviceCap(Integer cap) {
        deviceCap = cap;
    }

    public static ClientLimits sessionLimits() {
        return granted;
    }

    public static ClientLimits deviceLimits() {
        return granted;
    }

    public Integer getMaxSessions() {
        Integer cap = sessionCap;
        return cap == null ? maxSessions : Integer.valueOf(Math.min(maxSessions, cap));
    }

    public Integer getMaxMPNDevices() {
        Integer cap = deviceCap;
        return cap == null ? maxMPNDevices : Integer.valueOf(Math.min(maxMPNDevices, cap));
    }

    /** The statistics that {@link #sample()} takes, and the beans the monitor items read. */
    public static void setStatistics(ServerStatistics stats) {
        statistics = stats;
    }

    public static ServerStatistics getStatistics() {
        return statistics;
    }

    public static void setServerMBean(ServerMBean bean) {
        serverMBean = bean;
    }

    public static ServerMBean getServerMBean() {
        return serverMBean;
    }

    public static void setEditionDetailsMBean(EditionDetailsMBean bean) {
        editionDetailsMBean = bean;
    }

    public static EditionDetailsMBean getEditionDetailsMBean() {
        return editionDetailsMBean;
    }

    public static void addServerSocketMBean(String name, ServerSocketMBean bean) {
        socketMBeans.put(name, bean);
    }

    public static ServerSocketMBean getServerSocketMBean(String name) {
        return socketMBeans.get(name);
    }

    /** A monitor log writing each sample as text. */
    public static void register(TextCollector collector) {
        textCollectors.add(collector);
    }

    /** A monitor log writing each sample as a CSV line. */
    public static void register(TabCollector collector) {
        tabCollectors.add(collector);
    }

    public static void registerCollector(InfoSource source) {
        sources.add(source);
    }

    /**
     * Samples the statistics and hands them to every collector and statistics item; an item that
     * reports itself active (unsubscribed) is dropped.
     */
    public static void sample() {
        ServerStatistics stats = statistics;
        if (stats == null)
            return;
        stats.onSample();
        long now = stats.getSampleTime().getTime();
        for (TextCollector c : textCollectors)
            c.sample(stats, now);
        for (TabCollector c : tabCollectors)
            c.sample(stats, now);
        for (InfoSource source : sources) {
            if (source.isActive())
                sources.remove(source);
            else
                source.sendItemStats(stats);
        }
    }

    /** A pool's thread counts cannot be negative. */
    public static void validate(Settings settings) {
        if (settings.getPrimaryConcurrency() < 0 || settings.getSecondaryConcurrency() < 0)
            throw new IllegalArgumentException("Negative thread count for pool " + settings.getName());
    }
}
