/*
 * Two kinds of values live here. Some are pulled by onSample each period from ClientLimits,
 * ConnectionStats and the JVM's management beans, and each pull overwrites the previous sample.
 * The others are counters that other parts push through set into an array indexed by each
 * Counter's ordinal. The getters only read what the last sample or set left, so until the first
 * onSample the sampled values are 0 and sampleTime is the construction time. The maximum fields
 * are running highs that onSample only ever raises.
 */
package com.soldanor.monitoring;

import com.soldanor.limits.ClientLimits;
import com.soldanor.values.ConnectionStats;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * The server's statistics as sampled once per sampling period ({@link #onSample()}): sessions,
 * connections, threads, memory, garbage collection and CPU, read from the parts that count them.
 * Counters with no counting part in the server (items, events, messages, bandwidth, MPN, queues
 * of stages not built) stay 0; a part that counts one sets it with {@link #set}.
 */
public class ServerStatistics {

    /** The counters that parts of the server set from outside. */
    public enum Counter {
        /**
         * Each constant's ordinal picks its slot in counters; because every read and write goes
         * through ordinal(), adding or reordering constants needs no other change in this class.
         */
        CURRENT_STREAMING_CONNECTIONS, CURRENT_POLLING_CONNECTIONS,
        CURRENT_WEB_SOCKET_CONNECTIONS, TOTAL_HTTP_REQUESTS, CURRENT_ITEMS,
        CURRENT_SUBSCRIPTIONS, TOTAL_SUBSCRIPTIONS, TOTAL_UNSUBSCRIPTIONS, TOTAL_INBOUND_EVENTS,
        TOTAL_OUTBOUND_EVENTS, TOTAL_LOST_EVENTS, TOTAL_FILTERED_EVENTS, TOTAL_MESSAGES,
        TOTAL_REJECTED_MESSAGES, POOLED_THREADS, QUEUED_TASKS, EVENTS_QUEUE_SIZE,
        PUMP_QUEUE_SIZE, SNAPSHOT_QUEUE_SIZE, TIMER_QUEUE_SIZE, CURRENT_MPN_DEVICES,
        TOTAL_MPN_NOTIFICATIONS, STALLED_SESSIONS, CLOSED_SESSIONS, TOTAL_BYTES_SENT,
        TOTAL_BYTES_RECEIVED, TOTAL_CLIENT_MESSAGES, REJECTED_CLIENT_MESSAGES,
        EXTRA_SLEEP_COUNT, DATA_ADAPTER_COUNT, METADATA_ADAPTER_COUNT
    }

    /**
     * Sized from Counter.values(), so it has one slot per constant, and each slot is 0 until set.
     */
    private final long[] counters = new long[Counter.values().length];

    /**
     * Volatile so that getters on other threads see each value once it is written; onSample writes
     * these fields one at a time, not as a group.
     */
    private volatile long currentSessions;
    private volatile long maxSessions;
    private volatile long totalSessions;
    private volatile long currentConnections;
    private volatile long maxConnections;
    private volatile long totalConnections;
    private volatile long activeThreads;
    private volatile long peakThreads;
    private volatile long usedMemory;
    private volatile long freeMemory;
    private volatile long maxMemory;
    private volatile long gcCount;
    private volatile long heapSize;
    private volatile double inboundEventRate;
    private volatile double outboundEventRate;
    private volatile double lostEventRate;
    private volatile double outboundBandwidth;
    private volatile double inboundBandwidth;
    private volatile double peakOutboundBandwidth;
    private volatile double peakInboundBandwidth;
    private volatile double cpuLoad;
    private volatile double averageLatency;
    private volatile Date sampleTime = new Date();

    /** Sets a counter that a part of the server keeps. */
    public void set(Counter counter, long value) {
        // Replaces the slot's value rather than adding to it: set(TOTAL_MESSAGES, 5) followed by
        // set(TOTAL_MESSAGES, 3) leaves 3, so callers pass running totals themselves.
        counters[counter.ordinal()] = value;
    }

    /** Reads the values of this period. */
    public void onSample() {
        // Session figures are read from the ClientLimits singleton; maxSessions below is the
        // highest count seen here, not the limit that ClientLimits.sessionLimits() reports.
        ClientLimits limits = ClientLimits.getInstance();
        currentSessions = limits.getCurrentSessions();
        // A running high that starts from 0: samples of 40, 55 and 30 sessions leave maxSessions
        // at 55.
        maxSessions = Math.max(maxSessions, currentSessions);
        totalSessions = limits.getTotalSessions();
        // A single snapshot call supplies opened and closed together, so both figures come from
        // the same moment.
        ConnectionStats.Figures figures = ConnectionStats.INSTANCE.snapshot();
        // Open connections are those opened minus those closed: 120 opened and 45 closed give 75.
        currentConnections = figures.opened - figures.closed;
        maxConnections = Math.max(maxConnections, currentConnections);
        // The total counts every connection ever opened, including those since closed.
        totalConnections = figures.opened;
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        activeThreads = threads.getThreadCount();
        // The peak thread count comes from the JVM itself, unlike maxSessions and maxConnections,
        // which this class tracks.
        peakThreads = threads.getPeakThreadCount();
        Runtime runtime = Runtime.getRuntime();
        freeMemory = runtime.freeMemory();
        // Used memory is the heap currently reserved minus its free part: 512 MB total with 200 MB
        // free gives 312 MB. maxMemory is the ceiling the heap may grow to.
        usedMemory = runtime.totalMemory() - freeMemory;
        maxMemory = runtime.maxMemory();
        // Committed heap as the memory bean reports it, read separately from the Runtime figures
        // above.
        heapSize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
        long gc = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionCount returns -1 for a collector whose count is undefined; clamping to
            // 0 keeps that from lowering the sum, so counts of 12 and -1 give 12.
            gc += Math.max(0, collector.getCollectionCount());
        }
        gcCount = gc;
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        // getSystemLoadAverage is negative when the platform has no load average, and that case is
        // reported as 0. Otherwise the load is spread over the processors, so 3.0 on 4 processors
        // gives 0.75.
        cpuLoad = load < 0 ? 0 : load / runtime.availableProcessors();
        // Stamped last, after every value of the period has been written.
        sampleTime = new Date();
    }

    public long getCurrentSessions() {
        return currentSessions;
    }

    public long getMaxSessions() {
        return maxSessions;
    }

    public long getTotalSessions() {
        return totalSessions;
    }

    public long getCurrentConnections() {
        return currentConnections;
    }

    public long getMaxConnections() {
        return maxConnections;
    }

    public long getTotalConnections() {
        return totalConnections;
    }

    public long getActiveThreads() {
        return activeThreads;
    }

    public long getPeakThreads() {
        return peakThreads;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public long getGcCount() {
        return gcCount;
    }

    public long getHeapSize() {
        return heapSize;
    }

    /**
     * Each counter getter reads its slot and returns 0 for any counter that no part has set.
     */
    public long getCurrentStreamingConnections() {
        return counters[Counter.CURRENT_STREAMING_CONNECTIONS.ordinal()];
    }

    public long getCurrentPollingConnections() {
        return counters[Counter.CURRENT_POLLING_CONNECTIONS.ordinal()];
    }

    public long getCurrentWebSocketConnections() {
        return counters[Counter.CURRENT_WEB_SOCKET_CONNECTIONS.ordinal()];
    }

    public long getTotalHttpRequests() {
        return counters[Counter.TOTAL_HTTP_REQUESTS.ordinal()];
    }

    public long getCurrentItems() {
        return counters[Counter.CURRENT_ITEMS.ordinal()];
    }

    public long getCurrentSubscriptions() {
        return counters[Counter.CURRENT_SUBSCRIPTIONS.ordinal()];
    }

    public long getTotalSubscriptions() {
        return counters[Counter.TOTAL_SUBSCRIPTIONS.ordinal()];
    }

    public long getTotalUnsubscriptions() {
        return counters[Counter.TOTAL_UNSUBSCRIPTIONS.ordinal()];
    }

    public long getTotalInboundEvents() {
        return counters[Counter.TOTAL_INBOUND_EVENTS.ordinal()];
    }

    public long getTotalOutboundEvents() {
        return counters[Counter.TOTAL_OUTBOUND_EVENTS.ordinal()];
    }

    public long getTotalLostEvents() {
        return counters[Counter.TOTAL_LOST_EVENTS.ordinal()];
    }

    public long getTotalFilteredEvents() {
        return counters[Counter.TOTAL_FILTERED_EVENTS.ordinal()];
    }

    public long getTotalMessages() {
        return counters[Counter.TOTAL_MESSAGES.ordinal()];
    }

    public long getTotalRejectedMessages() {
        return counters[Counter.TOTAL_REJECTED_MESSAGES.ordinal()];
    }

    public long getPooledThreads() {
        return counters[Counter.POOLED_THREADS.ordinal()];
    }

    public long getQueuedTasks() {
        return counters[Counter.QUEUED_TASKS.ordinal()];
    }

    public long getEventsQueueSize() {
        return counters[Counter.EVENTS_QUEUE_SIZE.ordinal()];
    }

    public long getPumpQueueSize() {
        return counters[Counter.PUMP_QUEUE_SIZE.ordinal()];
    }

    public long getSnapshotQueueSize() {
        return counters[Counter.SNAPSHOT_QUEUE_SIZE.ordinal()];
    }

    public long getTimerQueueSize() {
        return counters[Counter.TIMER_QUEUE_SIZE.ordinal()];
    }

    public long getCurrentMpnDevices() {
        return counters[Counter.CURRENT_MPN_DEVICES.ordinal()];
    }

    public long getTotalMpnNotifications() {
        return counters[Counter.TOTAL_MPN_NOTIFICATIONS.ordinal()];
    }

    public long getStalledSessions() {
        return counters[Counter.STALLED_SESSIONS.ordinal()];
    }

    public long getClosedSessions() {
        return counters[Counter.CLOSED_SESSIONS.ordinal()];
    }

    public long getTotalBytesSent() {
        return counters[Counter.TOTAL_BYTES_SENT.ordinal()];
    }

    public long getTotalBytesReceived() {
        return counters[Counter.TOTAL_BYTES_RECEIVED.ordinal()];
    }

    public long getTotalClientMessages() {
        return counters[Counter.TOTAL_CLIENT_MESSAGES.ordinal()];
    }

    public long getRejectedClientMessages() {
        return counters[Counter.REJECTED_CLIENT_MESSAGES.ordinal()];
    }

    public long getExtraSleepCount() {
        return counters[Counter.EXTRA_SLEEP_COUNT.ordinal()];
    }

    public long getDataAdapterCount() {
        return counters[Counter.DATA_ADAPTER_COUNT.ordinal()];
    }

    public long getMetadataAdapterCount() {
        return counters[Counter.METADATA_ADAPTER_COUNT.ordinal()];
    }

    public double getInboundEventRate() {
        return inboundEventRate;
    }

    public double getOutboundEventRate() {
        return outboundEventRate;
    }

    public double getLostEventRate() {
        return lostEventRate;
    }

    public double getOutboundBandwidth() {
        return outboundBandwidth;
    }

    public double getInboundBandwidth() {
        return inboundBandwidth;
    }

    public double getPeakOutboundBandwidth() {
        return peakOutboundBandwidth;
    }

    public double getPeakInboundBandwidth() {
        return peakInboundBandwidth;
    }

    public double getCpuLoad() {
        return cpuLoad;
    }

    public double getAverageLatency() {
        return averageLatency;
    }

    public Date getSampleTime() {
        return sampleTime;
    }
}
