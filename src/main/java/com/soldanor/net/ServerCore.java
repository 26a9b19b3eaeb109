package com.soldanor.net;

import com.soldanor.adapter.loader.ProviderLoader;
import com.soldanor.core.Environment;
import com.soldanor.init.ClientSettings;
import com.soldanor.init.Config;
import com.soldanor.init.ConnectionListener;
import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.MonitorService;
import com.soldanor.io.request.ServerAcceptor;
import com.soldanor.limits.ClientLimits;
import com.soldanor.net.socket.ConnectionsController;
import com.soldanor.proxy.ProxyRegistry;
import com.soldanor.registry.PollingSessionConnector;
import com.soldanor.registry.Session;
import com.soldanor.registry.SessionException;
import com.soldanor.registry.SharedService;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.TransportBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * The start of the server. {@link #main} loads the server configuration, runs the licence check
 * and, only when it passes, starts the parts ({@link #startParts}); the server then runs until it
 * is stopped (SIGTERM, Ctrl-C or {@link #stop}), closing what it started.
 * <p>
 * The start reads its own settings from the server configuration under these names.
 */
public class ServerCore {

    /** User, password and adapter set that the licence client presents (the server is in {@code licence.endpoint}). */
    public static final String LICENCE_USER = "licence.user";
    public static final String LICENCE_PASSWORD = "licence.password";
    public static final String LICENCE_ADAPTER_SET = "licence.adapter.set";
    public static final String LICENCE_ENDPOINT = "licence.endpoint";
    /** Minutes between two licence renewals while the server runs. */
    public static final String LICENCE_RENEWAL_MINUTES = "licence.renewal.minutes";

    /** The listeners' names, comma separated; each one's settings are {@code listener.<name>.<setting>}. */
    public static final String LISTENERS = "listeners";
    /** The adapters folder: one sub-folder per adapter set. */
    public static final String ADAPTERS_DIR = "adapters.dir";

    public static final String STATUS_STARTING = "STARTING";
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_STOPPED = "STOPPED";

    private static final Logger logger = Logger.getLogger("com.soldanor.server");

    private final Session session = new Session();
    private final long startTime = System.currentTimeMillis();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final List<AutoCloseable> started = new ArrayList<>();
    private final PollingSessionConnector connector;
    private volatile String status = STATUS_STARTING;
    private ProviderLoader adapters;
    private final Map<Context, ServerAcceptor> listeners = new LinkedHashMap<>();
    private volatile boolean healthcheckDisabled;

    /** Loads the server configuration and configures the service registry. */
    public ServerCore(File configFile) throws IOException {
        Config.load(configFile);
        SharedService.configure(session, logger);
        ProxyRegistry.createSettings(Config.getSettings());
        connector = new PollingSessionConnector(Config.getString(LICENCE_ENDPOINT, ""),
            Config.getString(LICENCE_ADAPTER_SET, ""), Config.getString(LICENCE_PASSWORD, ""), Config.getSettings());
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: java com.soldanor.net.ServerCore <server configuration file>");
            System.exit(2);
        }
        ServerCore core;
        try {
            core = new ServerCore(new File(args[0]));
        } catch (IOException e) {
            System.err.println("Cannot read the server configuration file " + args[0] + ": " + e);
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(core::stop, "shutdown"));
        logger.info("Starting the server, version " + core.getVersion());
        if (!core.checkLicence()) {
            logger.error("The licence check refused the start: the server stops");
            core.stop();
            System.exit(1);
        }
        try {
            core.startParts();
            core.scheduleRenewals();
        } catch (Exception e) {
            logger.error("The server could not start", e);
            core.stop();
            System.exit(1);
        }
        core.awaitStop();
    }

    /** Asks the licence server for the licence (request mode 0); true when it was granted. */
    public boolean checkLicence() {
        try {
            connector.connect(Config.getString(LICENCE_USER, ""), Config.getString(LICENCE_ADAPTER_SET, ""), 0, listener, session);
        } catch (SessionException e) {
            logger.error("Licence refused: " + e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error("Licence check failed", e);
            return false;
        }
        return session.getToken() != null;
    }

    /** Renews the licence (request modes 1, 2, ...) every configured period; a failed renewal stops the server. */
    void scheduleRenewals() {
        long period = Config.getLong(LICENCE_RENEWAL_MINUTES, 10) * 60000L;
        Timer timer = new Timer("licence-renewal", true);
        started.add(timer::cancel);
        timer.schedule(new TimerTask() {
            private int mode;

            @Override
            public void run() {
                try {
                    connector.connect(Config.getString(LICENCE_USER, ""), Config.getString(LICENCE_ADAPTER_SET, ""), ++mode, listener, session);
                } catch (Exception e) {
                    logger.error("Licence renewal failed: the server stops", e);
                    stop();
                }
            }
        }, period, period);
    }

    /** Starts every part of the server: what lies behind the licence check. */
    public synchronized void startParts() throws Exception {
        Environment.setRoots(null, Config.getDirectory(ADAPTERS_DIR, null));
        TransportBase transport = TransportBase.createDefault(new InitContext("adapters", LogLevel.ERROR, false, true, null), 2, 2, null, null);
        started.add(transport::shutdown);
        adapters = new ProviderLoader(session, transport, Logger.getLogger("com.soldanor.adapters"));
        adapters.loadConfiguration();
        logger.info("Adapter sets mounted: " + adapters.getTables().keySet());

        SharedService.register(MonitorService.class, session);
        SharedService.register(com.soldanor.session.SubscriptionSettings.class, session);
        SharedService.register(com.soldanor.server.TimedTaskManager.class, session);
        SharedService.register(com.soldanor.session.bind.SessionServices.class, session);
        SharedService.register(com.soldanor.buffer2.ProtocolRegistry.class, session);
        com.soldanor.session.bind.SessionServices.start(adapters.getTables());
        ServerAcceptor.initialize(null);
        for (String name : Config.getString(LISTENERS, "").split(",")) {
            if (!name.isBlank()) {
                startListener(name.trim());
            }
        }
        started.add(com.soldanor.jmx.MonitoringAgent.start(this));
        status = STATUS_RUNNING;
        logger.info("Server started");
    }

    /** Binds one configured listener and starts accepting on it; a port in use stops the start. */
    private void startListener(String name) throws IOException {
        String prefix = "listener." + name + ".";
        Context context = new Context();
        context.name = name;
        context.label = Config.getString(prefix + "label", name);
        context.host = Config.getString(prefix + "host", null);
        context.port = Config.getInt(prefix + "port", 0);
        context.acceptBacklog = Config.getInt(prefix + "backlog", 50);
        context.idleTimeout = Config.getLong(prefix + "idle.timeout", 0);
        context.secure = Config.getBoolean(prefix + "secure");
        context.keystore = Config.getFile(prefix + "keystore", null);
        context.keystorePassword = Config.getString(prefix + "keystore.password", null);
        context.provider = Config.getString(prefix + "provider", null);
        context.needClientAuth = "need".equals(Config.getString(prefix + "client.auth", ""));
        context.wantClientAuth = "want".equals(Config.getString(prefix + "client.auth", ""));
        context.handshakeTimeout = Config.getInt(prefix + "handshake.timeout", 5000);
        context.proxyProtocol = Config.getBoolean(prefix + "proxy");
        context.proxyTimeout = Config.getLong(prefix + "proxy.timeout", 2000);
        ServerAcceptor acceptor;
        try {
            acceptor = new ServerAcceptor(context, null);
        } catch (IOException e) {
            throw new IOException("Listener " + name + " cannot listen on port " + context.port + ": " + e.getMessage(), e);
        }
        acceptor.startAccepting(null, null, null);
        started.add(acceptor::halt);
        listeners.put(context, acceptor);
        started.add(() -> listeners.remove(context));
        logger.info("Listener " + name + " on " + (context.host == null ? "*" : context.host) + ":" + context.port
            + (context.secure ? " (TLS)" : ""));
    }

    /** The adapter sets mounted at start. */
    public ProviderLoader getAdapters() {
        return adapters;
    }

    /** Stops what the start started, in reverse order, and lets {@link #awaitStop} return. */
    public synchronized void stop() {
        if (status.equals(STATUS_STOPPED)) {
            return;
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).close();
            } catch (Exception e) {
                logger.warn("Error while stopping", e);
            }
        }
        started.clear();
        status = STATUS_STOPPED;
        logger.info("Server stopped");
        stopped.countDown();
    }

    public void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The listeners started, with their settings. */
    public Map<Context, ServerAcceptor> getListeners() {
        return listeners;
    }

    /** Starts the parts again after {@link #stop}, while the process still runs; a failure is logged. */
    public synchronized void start() {
        if (!status.equals(STATUS_STOPPED)) {
            return;
        }
        try {
            startParts();
        } catch (Exception e) {
            logger.error("The server could not start again", e);
        }
    }

    /** Refuses (true) or serves again (false) every new client connection. */
    public void block(boolean value) {
        ConnectionsController.getInstance().blockAll(value);
        logger.info(value ? "New connections are refused" : "New connections are served");
    }

    /** Refuses new connections and stops the server once the given time has passed. */
    public void drainSessions(double deltaMillis) {
        block(true);
        Timer timer = new Timer("drain", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, Math.max(0, (long) deltaMillis));
    }

    public void setHealthcheckDisabled(boolean value) {
        healthcheckDisabled = value;
    }

    public boolean isHealthcheckDisabled() {
        return healthcheckDisabled;
    }

    /** The sessions served at most: the licence's grant, lowered by the operator's cap if set. */
    public int getMaxSessions() {
        return ClientLimits.sessionLimits().getMaxSessions();
    }

    public void setMaxSessions(Integer max) {
        ClientLimits.setSessionCap(max);
    }

    /** The edition configuration: the client settings of the server configuration. */
    public ClientSettings getEditionConfig() {
        return Config.getSettings();
    }

    public long getStartTime() {
        return startTime;
    }

    /** The project's version, as the build wrote it. */
    public String getVersion() {
        Properties properties = new Properties();
        try (InputStream in = ServerCore.class.getResourceAsStream("/soldanor-version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            logger.warn("Cannot read the version", e);
        }
        return properties.getProperty("version");
    }

    public String getEdition() {
        return session.getEdition();
    }

    public String getLicenseType() {
        return session.getLicenseType();
    }

    public String getClientId() {
        return Config.getString(LICENCE_USER, null);
    }

    public String getStatus() {
        return status;
    }

    public Session getSession() {
        return session;
    }

    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warn(String message) {
            logger.warn(message);
        }

        @Override
        public void error(String message) {
            logger.error(message);
        }

        @Override
        public void fatal(String message) {
            logger.fatal(message);
        }
    };
}
