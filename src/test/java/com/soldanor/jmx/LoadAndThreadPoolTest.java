/*
 * Registers a ThreadPool bean and a Load bean for one pool on the platform MBean server and reads
 * their attributes through JMX. Three blocking tasks fill the pool, and after a sample the gauges
 * show one active thread, a queue of two and a wait of at least 100 ms. Once the tasks are
 * released, the queue empties and throughput turns positive. Thread inspection, switched on
 * through both beans, yields a CPU time. Each check follows a takeSample call.
 */
package com.soldanor.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.values.pool.PoolExecutor;
import com.soldanor.values.pool.Stage;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class LoadAndThreadPoolTest {

    @Test
    void gaugesFollowTheQueuedAndRunningTasks() throws Exception {
        // With one thread, the three tasks below split into one running and two queued.
        PoolExecutor pool = new PoolExecutor("gauge-test", Stage.PUMP, 1, true);
        ThreadPool bean = ThreadPool.create(pool);
        bean.attachQueuePerformanceCollector(pool);
        Load load = Load.create();
        load.attachThreadPool(pool);
        // The load bean takes queue figures from the collector latest for this pool bean, under
        // the pool's name.
        load.attachQueuePerformanceCollector(PoolStatsCollector.latestFor(bean), pool.getName());
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName poolName = new ObjectName("com.soldanor.test:type=ThreadPool,name=gauge-test");
        ObjectName loadName = new ObjectName("com.soldanor.test:type=Load");
        mbeans.registerMBean(bean, poolName);
        mbeans.registerMBean(load, loadName);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < 3; i++) {
                pool.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            // The pause lets the first task start while the other two wait, so the wait gauges
            // read at least 100.
            Thread.sleep(100);
            bean.takeSample();
            load.takeSample();
            assertEquals(1, mbeans.getAttribute(poolName, "ActiveThreads"));
            assertEquals(2, mbeans.getAttribute(poolName, "Queue"));
            assertTrue((Integer) mbeans.getAttribute(poolName, "CurrQueueWaitMillis") >= 100);
            // The pool runs in Stage.PUMP, so its queue of two is expected under QueueStagePump.
            assertEquals(2, mbeans.getAttribute(loadName, "QueueStagePump"));
            assertEquals(1, mbeans.getAttribute(loadName, "ActivePooledThreads"));
            assertTrue((Integer) mbeans.getAttribute(loadName, "AveragePoolQueueWait") >= 100);
            assertEquals(List.of("gauge-test"), mbeans.getAttribute(loadName, "ThreadPools"));

            // Releasing the latch lets all three tasks finish.
            release.countDown();
            Thread.sleep(100);
            bean.takeSample();
            assertEquals(0, mbeans.getAttribute(poolName, "Queue"));
            assertTrue((Double) mbeans.getAttribute(poolName, "Throughput") > 0);
            mbeans.invoke(loadName, "enableThreadInspection", null, null);
            mbeans.invoke(poolName, "startThreadInspection", null, null);
            bean.takeSample();
            // A CPU time is expected only after inspection is enabled on the load bean and started
            // on the pool bean.
            assertTrue(mbeans.getAttribute(poolName, "AvgCPUTime") != null);
            mbeans.invoke(loadName, "disableThreadInspection", null, null);
        } finally {
            // Frees the blocked tasks if an assertion failed before the first countDown; on a
            // latch already at zero it does nothing.
            release.countDown();
            mbeans.unregisterMBean(poolName);
            mbeans.unregisterMBean(loadName);
            pool.shutdown();
        }
    }
}
