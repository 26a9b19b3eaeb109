/*
 * Collects server load figures for a JMX bean. The attach methods register thread pools,
 * performance collectors, selector pools and a write-stats provider, either in per-stage
 * TaskQueues or in a map of pools keyed by name. takeSample refreshes the two extra-time trackers,
 * records each pool's queue wait, drops pools that are idle and cached write stats. The getters
 * read queue sizes, tracker averages or those cached values. attachQueuePerformanceCollector needs
 * attachThreadPool to have run first for the same pool name.
 */
package com.soldanor.jmx;

import com.soldanor.init.StartupGuard;
import com.soldanor.net.io.selector.NioSelectorPool;
import com.soldanor.net.io.selector.WriteStats;
import com.soldanor.stats.ExtraTimeTracker;
import com.soldanor.stats.SampleCollector;
import com.soldanor.stats.StatsMBean;
import com.soldanor.stats.TaskQueue;
import com.soldanor.values.Threads;
import com.soldanor.values.pool.PerformanceCollector;
import com.soldanor.values.pool.QueueCollector;
import com.soldanor.values.pool.Stage;
import com.soldanor.values.pool.ThreadPool;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Load extends StatsMBean implements LoadMBean {

  /**
   * Each is set at most once by attachThreadPool. It is volatile so the getters can read it
   * without locking.
   */
  private volatile ThreadPool snapshotPool;
  private volatile ThreadPool eventsPool;

  /**
   * Each stage group gets one queue, and attachThreadPool adds one StageTask per matching pool.
   * The getters report size(), narrowed to int.
   */
  private final TaskQueue pumpQueue = new TaskQueue();
  private final TaskQueue httpAcceptQueue = new TaskQueue();
  private final TaskQueue handshakeQueue = new TaskQueue();
  private final TaskQueue mpnExecutorQueue = new TaskQueue();
  private final TaskQueue mpnNotifierQueue = new TaskQueue();

  /**
   * Nothing in this class adds to these four queues; same-package code reaches them through the
   * static accessors at the end of the class.
   */
  private final TaskQueue poolQueue = new TaskQueue();
  private final TaskQueue activePooledThreads = new TaskQueue();
  private final TaskQueue waitingPooledThreads = new TaskQueue();
  private final TaskQueue totalPooledThreads = new TaskQueue();

  /**
   * takeSample replaces this from writeStatsProvider, so the write-queue getters show the last
   * sample, or 0 before the first one.
   */
  private volatile WriteStats currentWriteStats;
  private volatile NioSelectorPool writeStatsProvider;
  private final TaskQueue nioSelectorQueue = new TaskQueue();

  private final TaskQueue delayStats = new TaskQueue();
  private final SampleCollector sleepCollector = new SampleCollector();
  private final ExtraTimeTracker extraSleepTracker;
  private final SampleCollector waitCollector = new SampleCollector();
  private final ExtraTimeTracker extraWaitTracker;

  /**
   * Keyed by pool name. Every method that touches the map synchronizes on the map itself.
   */
  private final HashMap<String, PoolEntry> threadPools = new HashMap<String, PoolEntry>();

  /**
   * The constructor is private, so instances come only from create().
   */
  private Load() {

    extraSleepTracker = new ExtraTimeTracker(sleepCollector, false);
    extraWaitTracker = new ExtraTimeTracker(waitCollector, false);
  }

  public static Load create() {

    Load load = new Load();

    return load;
  }

  /**
   * Every collector gets a DelayStatsTask, which feeds getDelayMillis. Direct is checked before
   * buffered, so a collector that is both feeds sleepCollector.
   */
  public void attachPerformanceCollector(PerformanceCollector collector) {

    // Register in delay queue collector
    delayStats.add(new DelayStatsTask(this, collector));

    // Attach the tracker matching the kind of the PerformanceCollector
    SampleCollector collectorToAttach;
    if (collector.isDirect()) {
      collectorToAttach = sleepCollector;
    } else if (collector.isBuffered()) {
      collectorToAttach = waitCollector;
    } else {
      // Neither direct nor buffered: only the activation hook is attached
      collector.setCollector(new ActivationHook(this));
      // Returning here means this collector gets no CollectorRegistration.
      return;
    }
    collector.setCollector(new CollectorRegistration(this, collectorToAttach));
  }

  /**
   * If the name was never registered, entry is null: with assertions off, setQueueCollector then
   * throws NullPointerException.
   */
  public void attachQueuePerformanceCollector(QueueCollector queueCollector,
                                              String poolName) {
    synchronized(threadPools) {
      PoolEntry entry = threadPools.get(poolName);
      // Make sure thread pool is present
      assert entry != null;
      entry.setQueueCollector(queueCollector);
    }
  }

  /**
   * A pool is expected only once per name. A second pool with the same name replaces the first
   * entry in the map.
   */
  public void attachThreadPool(ThreadPool pool) {

    PoolEntry entry = new PoolEntry(this, pool);
    synchronized(threadPools) {
      PoolEntry previous = threadPools.put(pool.getName(), entry);
      // Each thread pool is expected to be registered only once
      assert previous == null;
    }
    // start() runs after the lock is released, so it never holds threadPools.
    entry.start();

    // Only the first matching stage counts. For example, a pool with both PUMP and SSL goes only
    // to pumpQueue. SNAPSHOT and EVENTS pools are stored rather than queued, and an OTHER pool is
    // only put in the map.
    final StageTask task = new StageTask(this, pool);
    if (pool.hasStage(Stage.ACCEPT))
      httpAcceptQueue.add(task);
    else if (pool.hasStage(Stage.SERVER))
      httpAcceptQueue.add(task);
    else if (pool.hasStage(Stage.SNAPSHOT)) {
      assert this.snapshotPool == null;
      this.snapshotPool = pool;
    }
    else if (pool.hasStage(Stage.EVENTS)) {
      assert this.eventsPool == null;
      this.eventsPool = pool;
    }
    else if (pool.hasStage(Stage.PUMP))
      pumpQueue.add(task);
    else if (pool.hasStage(Stage.SSL)) {
      // At most two handshake pools are expected.
      assert handshakeQueue.count() < 2;
      handshakeQueue.add(task);
    }
    else if (pool.hasStage(Stage.MPN_EXECUTOR))
      mpnExecutorQueue.add(task);
    else if (pool.hasStage(Stage.MPN_TAKEOVER))
      mpnExecutorQueue.add(task);
    else if (pool.hasStage(Stage.MPN_NOTIFIER))
      mpnNotifierQueue.add(task);
    else if (!pool.hasStage(Stage.OTHER))
      assert false;
    // probe is static, so this replaces the array seen by every Load instance.
    if (StartupGuard.isEnabled())
      setProbe(new int[5]);
  }

  public void attachWriteStats(NioSelectorPool provider) {
    writeStatsProvider = provider;
  }
  
  public void attachSelectorPool(NioSelectorPool pool) {
    nioSelectorQueue.add(new SelectorTask(this, pool));
  }

  @Override
  public void takeSample() {
    
    // Sample the sleep ExtraTimeTracker
    extraSleepTracker.sample();
    // Sample the wait ExtraTimeTracker
    extraWaitTracker.sample();

    // Record the queue waits and drop the pools that are empty and idle
    synchronized (threadPools) {
      // An explicit Iterator is needed so that entries can be removed during the loop without
      // ConcurrentModificationException.
      Iterator<Map.Entry<String, PoolEntry>> i = threadPools.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<String, PoolEntry> mapEntry = i.next();
        PoolEntry entry = mapEntry.getValue();
        // The wait is read once, so the value that is recorded is the same one that is tested for
        // removal.
        long queueWaitTime = entry.pool.getCurrQueueWaitMillis();
        if (entry.queueCollector != null) {
          entry.waitTracker.record(1, queueWaitTime);
        }
        // Once removed, the pool no longer shows in getThreadPools or getAveragePoolQueueWait, and
        // its name can be registered again.
        if (queueWaitTime == 0 && entry.pool.isIdle()) {
          // We won't do anything until the TaskQueue is empty and the pool
          // itself is idle, i.e. all tasks are completed
          i.remove();
        }
      }
    }
    
    // Sample write stats
    if (writeStatsProvider != null) {
      // The whole snapshot is swapped in at once, so the two write-queue getters each read a
      // single object.
      currentWriteStats = writeStatsProvider.getWriteStats();
    }
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getTotalJVMThreads()
   */
  @Override
  public Integer getTotalJVMThreads() {
    return Threads.count();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getTotalPoolQueue()
   */
  @Override
  public Integer getTotalPoolQueue() {
    return (int) poolQueue.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getTotalPooledThreads()
   */
  @Override
  public Integer getTotalPooledThreads() {
    return (int) totalPooledThreads.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getActivePooledThreads()
   */
  @Override
  public Integer getActivePooledThreads() {
    return (int) activePooledThreads.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getWaitingPooledThreads()
   */
  @Override
  public Integer getWaitingPooledThreads() {
    return (int) waitingPooledThreads.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageSnapshot()
   */
  @Override
  public Integer getQueueStageSnapshot() {

    // The volatile field is copied to a local, so the null check and the call use the same pool.
    final ThreadPool pool = snapshotPool;
    if (pool != null)
      return pool.getQueueSize();

    return 0;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageEvents()
   */
  @Override
  public Integer getQueueStageEvents() {

    final ThreadPool pool = eventsPool;
    if (pool != null)
      return pool.getQueueSize();

    return 0;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStagePump()
   */
  @Override
  public Integer getQueueStagePump() {
    return (int) pumpQueue.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageHTTPAccept()
   */
  @Override
  public Integer getQueueStageHTTPAccept() {
    return (int) httpAcceptQueue.size();
  }
  
  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageMPNExecutor()
   */
  @Override
  public Integer getQueueStageMPNExecutor() {
    return (int) mpnExecutorQueue.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageMPNNotifier()
   */
  @Override
  public Integer getQueueStageMPNNotifier() {
    return (int) mpnNotifierQueue.size();
  }
  
  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getQueueStageHandshake()
   */
  @Override
  public Integer getQueueStageHandshake() {
    return (int) handshakeQueue.size();
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getThreadPools()
   */
  @Override
  public List<String> getThreadPools() {

    // The names are copied under the lock, so later changes to the map don't reach the caller's
    // list.
    ArrayList<String> ret =
        new ArrayList<String>();

    synchronized (threadPools) {
      ret.addAll(threadPools.keySet());
    }

    return ret;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getCurrentNIOWriteQueue()
   */
  @Override
  public Integer getCurrentNIOWriteQueue() {

    
    // The field is read twice, so a takeSample between the two reads can make them differ.
    if (currentWriteStats != null)
      return currentWriteStats.writeQueueSize;

    else
      return 0;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getCurrentNIOWriteQueueWait()
   */
  @Override
  public Long getCurrentNIOWriteQueueWait() {

    if (currentWriteStats != null)
      return currentWriteStats.writeQueueWait;

    else
      return 0L;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getActiveNIOWriteSelectors()
   */
  @Override
  public Integer getActiveNIOWriteSelectors() {
    
    // Unlike the write-queue getters, this asks the provider live instead of using the last
    // sample.
    if (writeStatsProvider != null)
      return writeStatsProvider.getActiveSelectors();
    
    else
      return 0;
  }

  /*
   * (non-Javadoc)
   * @see com.soldanor.jmx.LoadMBean#getTotalNIOSelectors()
   */
  @Override
  public Integer getTotalNIOSelectors() {
    return (int) nioSelectorQueue.size();
  }

  @Override
  public Integer getExtraSleepMillis() {
    return (int) extraSleepTracker.averageMillis();
  }

  @Override
  public Integer getExtraWaitMillis() {
    return (int) extraWaitTracker.averageMillis();
  }

  /**
   * Only pools with a queue collector count. For example, averages of 10 and 25 ms give 35 / 2 =
   * 17.5, which is truncated to 17.
   */
  @Override
  public Integer getAveragePoolQueueWait() {

    double totalMillis = 0;
    int numberOfPools = 0;
    synchronized (threadPools) {
      for (Map.Entry<String, PoolEntry> mapEntry : threadPools.entrySet()) {
        PoolEntry entry = mapEntry.getValue();
        if (entry.queueCollector != null) {
          totalMillis += entry.waitTracker.averageMillis();
          ++numberOfPools;
        }
      }
    }
    // Avoid division by zero
    if (numberOfPools == 0)
      return 0;

    // With no counted pools the method returns 0, not NaN cast to int.
    return (int) (totalMillis / numberOfPools);
  }

  @Override
  public Integer getDelayMillis() {
    // This is fed by the DelayStatsTask entries added in attachPerformanceCollector.
    return (int) delayStats.average();
  }

  @Override
  public void enableThreadInspection() {
    setThreadMonitoring(true);
  }

  @Override
  public void disableThreadInspection() {
    setThreadMonitoring(false);
  }

  /**
   * Each setting is applied only where the ThreadMXBean reports support, because the setters throw
   * UnsupportedOperationException otherwise.
   */
  private static void setThreadMonitoring(boolean value) {
    if (ManagementFactory.getThreadMXBean().isThreadContentionMonitoringSupported())
      ManagementFactory.getThreadMXBean().setThreadContentionMonitoringEnabled(value);
    if (ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported())
      ManagementFactory.getThreadMXBean().setThreadCpuTimeEnabled(value);
  }
  /**
   * The static initializer gives a one-element array, so getProbe is non-null unless
   * setProbe(null) is called.
   */
  static private int [] probe = null;
  static {
    if (getProbe() == null)
      setProbe(new int[1]);
  }
  static public void setProbe(int[] probe) {
    Load.probe = probe;
  }
  static public int[] getProbe() {
    return probe;
  }

  /**
   * These give same-package code access to one instance's pool-wide queues, which the getters
   * above report.
   */
  static TaskQueue poolQueueOf(Load controller) {
    return controller.poolQueue;
  }

  static TaskQueue activePooledThreadsOf(Load controller) {
    return controller.activePooledThreads;
  }

  static TaskQueue waitingPooledThreadsOf(Load controller) {
    return controller.waitingPooledThreads;
  }

  static TaskQueue totalPooledThreadsOf(Load controller) {
    return controller.totalPooledThreads;
  }
}
