/*
 * Declares the Load bean's JMX interface: read-only load attributes, one per getter, and two
 * operations that switch thread inspection on and off. MonitoringAgent registers it as type=Load
 * only in full JMX mode, though the Load object is sampled in either mode.
 */
package com.soldanor.jmx;

import java.util.List;

/** The JMX view of the server load: pools, stage queues, NIO writes, selectors, extra sleep. */
public interface LoadMBean {

    Integer getTotalJVMThreads();

    Integer getTotalPoolQueue();

    Integer getTotalPooledThreads();

    Integer getActivePooledThreads();

    Integer getWaitingPooledThreads();

    Integer getQueueStageSnapshot();

    Integer getQueueStageEvents();

    Integer getQueueStagePump();

    Integer getQueueStageHTTPAccept();

    Integer getQueueStageMPNExecutor();

    Integer getQueueStageMPNNotifier();

    Integer getQueueStageHandshake();

    List<String> getThreadPools();

    Integer getCurrentNIOWriteQueue();

    Long getCurrentNIOWriteQueueWait();

    Integer getActiveNIOWriteSelectors();

    Integer getTotalNIOSelectors();

    Integer getExtraSleepMillis();

    Integer getExtraWaitMillis();

    Integer getAveragePoolQueueWait();

    Integer getDelayMillis();

    void enableThreadInspection();

    void disableThreadInspection();
}
