/*
 * Declares one pool's JMX interface: no-argument getters become read-only attributes, and the two
 * thread-inspection methods are operations. MonitoringAgent registers one per pool as
 * type=ThreadPool with the pool's quoted name, only in full JMX mode.
 */
package com.soldanor.jmx;

/** The JMX view of one thread pool: sizes, queue, waits, throughput and thread inspection. */
public interface ThreadPoolMBean {

    Integer getMaxThreads();

    Integer getMaxFreeThreads();

    Integer getMaxAsyncTasks();

    Long getMaxQueue();

    Boolean getIsCpuBound();

    Boolean getIsAsync();

    Integer getCurrentThreads();

    Integer getActiveThreads();

    Integer getWaitingThreads();

    Integer getQueue();

    Integer getPendingAsyncTasks();

    Long getAggregatedQueue();

    Integer getAvgQueueWaitMillis();

    Integer getCurrQueueWaitMillis();

    Double getThroughput();

    Integer getAvgExecTimeMillis();

    void startThreadInspection();

    void endThreadInspection();

    Long getAvgBlocksCount();

    Long getAvgBlockedTime();

    Long getAvgCPUTime();
}
