/*
 * start builds an agent and runs startParts, closing the half-built agent if any step throws, so a
 * failed start leaves no bean registered here and no timer running. startParts first installs the
 * statistics and the edition details into ClientLimits. It then wires the Server, ServerSocket,
 * ThreadPool and Load objects, adding the sampled ones to beans in every mode but registering them
 * only in full mode. Each registered name lands in names, which close walks to unregister. The
 * timer calls sample, which samples each bean, then each extension bean, then ClientLimits.
 */
package com.soldanor.jmx;

import com.soldanor.init.Config;
import com.soldanor.init.Logger;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.ServerAcceptor;
import com.soldanor.io.socket.ConnectionStarter;
import com.soldanor.kext.jmx.KextBaseMBean;
import com.soldanor.kext.jmx.KextMBeanFactory;
import com.soldanor.kext.monitor.KextMonitorFactory;
import com.soldanor.limits.ClientLimits;
import com.soldanor.logging.MonitorSetup;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.monitoring.BaseMonitoringMBean;
import com.soldanor.monitoring.ServerStatistics;
import com.soldanor.mpn.MpnController;
import com.soldanor.net.ServerCore;
import com.soldanor.net.io.selector.NioSelectorPool;
import com.soldanor.net.socket.ConnectionsController;
import com.soldanor.query.RequestLayer;
import com.soldanor.registry.KextHolder;
import com.soldanor.stats.BaseMBean;
import com.soldanor.values.pool.PerformanceCollector;
import com.soldanor.values.pool.PoolExecutor;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Starts the server's monitoring: the statistics and the monitor logs, the JMX beans in the
 * platform MBean server (Server, Load, one ThreadPool per pool, EditionDetails, one ServerSocket
 * per listener, and an extension's beans; only the reduced one when {@value #FULL_JMX} is false),
 * the healthcheck at {@value #HEALTHCHECK}, and the timer sampling them every
 * {@value #SAMPLING_PERIOD} milliseconds.
 */
public final class MonitoringAgent implements AutoCloseable {

    /**
     * Read with a default of true, so full JMX is on unless configured off.
     */
    public static final String FULL_JMX = "jmx.full";
    /**
     * Defaults to 2000; the value is both the first delay and the period of the sampling timer,
     * and it is also passed to Server.create and the two performance collectors.
     */
    public static final String SAMPLING_PERIOD = "monitor.sampling.millis";
    public static final String HEALTHCHECK = "/healthcheck";
    /**
     * Every ObjectName is this domain, a colon, then the key list given to register, e.g.
     * com.soldanor:type=Load.
     */
    public static final String DOMAIN = "com.soldanor";

    private static final Logger log = Logger.getLogger("com.soldanor.monitor");

    /**
     * The JVM's platform MBean server, so the beans are visible to any JMX client attached to this
     * process.
     */
    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    /**
     * Only names whose registration succeeded, in order; close unregisters them and clears the
     * list.
     */
    private final List<ObjectName> names = new ArrayList<>();
    /**
     * Sampled on every tick whether or not the bean was registered.
     */
    private final List<BaseMBean> beans = new ArrayList<>();
    /**
     * Added before registration is tried, so an extension bean is sampled even if its registration
     * fails.
     */
    private final List<KextBaseMBean> extensionBeans = new ArrayList<>();
    /**
     * Stopped by close.
     */
    private final List<PerformanceCollector> collectors = new ArrayList<>();
    /**
     * A daemon timer thread, so it does not by itself keep the JVM running.
     */
    private final Timer timer = new Timer("monitor-sampling", true);

    private MonitoringAgent() {
    }

    /** Starts the monitoring of the server's started parts; closing the result stops it. */
    public static MonitoringAgent start(ServerCore core) throws JMException {
        MonitoringAgent agent = new MonitoringAgent();
        try {
            agent.startParts(core);
        } catch (JMException | RuntimeException e) {
            // Undoes whatever was registered or scheduled before the failure, then rethrows the
            // same exception.
            agent.close();
            throw e;
        }
        return agent;
    }

    private void startParts(ServerCore core) throws JMException {
        int period = Config.getInt(SAMPLING_PERIOD, 2000);
        KextHolder extension = KextHolder.instance;
        KextMonitorFactory monitorFactory = extension == null ? null : extension.getMonitorFactory();
        ServerStatistics stats = monitorFactory == null ? null : monitorFactory.createMonitorInternalBean();
        // Falls back to a plain ServerStatistics when there is no extension or it supplies none.
        ClientLimits.setStatistics(stats != null ? stats : new ServerStatistics());
        ClientLimits.setEditionDetailsMBean(new EditionDetails(core.getSession()));
        MonitorSetup.registerCollectors();

        boolean full = Config.getBoolean(FULL_JMX, "", true);
        Server server = Server.create(period);
        server.attachServer(core);
        server.attachConnectionsController(ConnectionsController.getInstance());
        server.attachMPNController(new MpnController());
        ClientLimits.setServerMBean(server);
        // In reduced mode Minimal takes the type=Server name instead of the Server object.
        register(full ? server : Minimal.create(), "type=Server");
        // Added in both modes, so the Server object is sampled even when not registered.
        beans.add(server);
        for (Map.Entry<Context, ServerAcceptor> listener : core.getListeners().entrySet()) {
            server.attachSocket(listener.getValue());
            ServerSocket socket = new ServerSocket(listener.getKey());
            // Handed to ClientLimits under the listener's name in both modes.
            ClientLimits.addServerSocketMBean(listener.getKey().name, socket);
            if (full) {
                // ObjectName.quote keeps names holding commas, colons, equals signs or quotes
                // legal as key values.
                register(socket, "type=ServerSocket,name=" + ObjectName.quote(listener.getKey().name));
            }
        }

        Load load = Load.create();
        for (PoolExecutor pool : new PoolExecutor[] {ConnectionStarter.executors.proxyPool,
                ConnectionStarter.executors.connectionPool}) {
            ThreadPool bean = ThreadPool.create(pool);
            bean.attachQueuePerformanceCollector(pool);
            // latestFor returns whichever PoolStatsCollector was last made for the bean, so it is
            // read after the queue attach and before the exec attach; moving it changes which
            // collector the Load bean receives.
            PoolStatsCollector queueCollector = PoolStatsCollector.latestFor(bean);
            bean.attachExecPerformanceCollector(pool.execLoop());
            load.attachThreadPool(pool);
            load.attachQueuePerformanceCollector(queueCollector, pool.getName());
            beans.add(bean);
            if (full) {
                register(bean, "type=ThreadPool,name=" + ObjectName.quote(pool.getName()));
            }
        }
        try {
            NioSelectorPool selectors = NioSelectorPool.getInstance();
            load.attachSelectorPool(selectors);
            load.attachWriteStats(selectors);
        } catch (java.io.IOException e) {
            log.warn("No selector pool to watch: " + e);
        }
        // Both collectors are attached to the Load bean and stopped in close.
        collectors.add(new PerformanceCollector("extra-sleep", period, true, false));
        collectors.add(new PerformanceCollector("extra-wait", period, false, true));
        for (PerformanceCollector collector : collectors) {
            load.attachPerformanceCollector(collector);
        }
        beans.add(load);
        if (full) {
            register(load, "type=Load");
            register(ClientLimits.getEditionDetailsMBean(), "type=EditionDetails");
        }

        KextMBeanFactory mbeanFactory = extension == null ? null : extension.getMBeanFactory();
        // A core without adapters counts as zero adapter sets.
        Map<String, MountPoint> sets = core.getAdapters() == null ? Map.of() : core.getAdapters().getTables();
        long dataAdapters = 0;
        for (Map.Entry<String, MountPoint> set : sets.entrySet()) {
            // Example: two sets with 3 and 1 data listeners give a metadata count of 2 and a data
            // count of 4.
            dataAdapters += set.getValue().getDataListeners().size();
            if (mbeanFactory != null) {
                // Extension beans the factory returns as null are skipped by registerExtension.
                registerExtension(mbeanFactory.createAdapterSetMBean(set.getKey()),
                    "type=AdapterSet,name=" + ObjectName.quote(set.getKey()));
                for (String dataAdapter : set.getValue().getDataListeners().keySet()) {
                    registerExtension(mbeanFactory.createDataAdapterMBean(dataAdapter, set.getKey()),
                        "type=DataAdapter,set=" + ObjectName.quote(set.getKey()) + ",name=" + ObjectName.quote(dataAdapter));
                }
            }
        }
        ClientLimits.getStatistics().set(ServerStatistics.Counter.METADATA_ADAPTER_COUNT, sets.size());
        ClientLimits.getStatistics().set(ServerStatistics.Counter.DATA_ADAPTER_COUNT, dataAdapters);

        RequestLayer.claim(HEALTHCHECK, (request, response) -> {
            response.setContentType("text/plain", StandardCharsets.UTF_8);
            // A disabled healthcheck answers 503; otherwise the body is OK followed by CRLF.
            if (core.isHealthcheckDisabled()) {
                response.getHeaders().setStatus(request.getName(), 503, "Service Unavailable");
            } else {
                response.getWriter().print("OK\r\n");
            }
        });

        // Set before the timer is scheduled, so monitoring is flagged on by the first sample.
        BaseMonitoringMBean.setMonitoring(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, period, period);
        log.info("Monitoring started: sampling every " + period + " ms, " + (full ? "full JMX" : "reduced JMX"));
    }

    /** Samples every bean and the statistics (the timer does it every period). */
    public void sample() {
        // A failing bean is logged and skipped, so one bad sample never stops the others or the
        // timer.
        for (BaseMBean bean : beans) {
            try {
                bean.takeSample();
            } catch (RuntimeException e) {
                log.warn("Sampling failed", e);
            }
        }
        for (KextBaseMBean bean : extensionBeans) {
            try {
                bean.takeSample();
            } catch (RuntimeException e) {
                log.warn("Sampling of an extension bean failed", e);
            }
        }
        // Runs after all beans have taken their samples.
        ClientLimits.sample();
    }

    private void register(Object bean, String name) throws JMException {
        ObjectName objectName = new ObjectName(DOMAIN + ":" + name);
        // A bean already under this name is unregistered first, so a restart in the same JVM
        // replaces it instead of failing.
        if (mbeans.isRegistered(objectName)) {
            mbeans.unregisterMBean(objectName);
        }
        mbeans.registerMBean(bean, objectName);
        // Recorded only after registerMBean succeeds, so close never tries to unregister a name
        // that was not registered.
        names.add(objectName);
    }

    private void registerExtension(KextBaseMBean bean, String name) {
        if (bean == null) {
            return;
        }
        extensionBeans.add(bean);
        // A registration failure is logged, not thrown, so one extension bean cannot abort the
        // start.
        try {
            register(bean, name);
        } catch (JMException e) {
            log.warn("The extension's bean " + name + " cannot be registered: " + e);
        }
    }

    /** Stops the sampling and unregisters the beans. */
    @Override
    public void close() {
        // The sampling stops first, so no tick runs against beans that are being unregistered.
        timer.cancel();
        BaseMonitoringMBean.setMonitoring(false);
        for (PerformanceCollector collector : collectors) {
            collector.stop();
        }
        for (ObjectName name : names) {
            // An unregister failure is logged and the loop goes on with the remaining names.
            try {
                mbeans.unregisterMBean(name);
            } catch (JMException e) {
                log.warn("Cannot unregister " + name + ": " + e);
            }
        }
        names.clear();
    }
}
