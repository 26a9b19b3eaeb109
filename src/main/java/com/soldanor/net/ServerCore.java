package com.soldanor.net;

import com.soldanor.init.Config;
import com.soldanor.init.ConnectionListener;
import com.soldanor.init.Logger;
import com.soldanor.proxy.ProxyRegistry;
import com.soldanor.registry.PollingSessionConnector;
import com.soldanor.registry.Session;
import com.soldanor.registry.SessionException;
import com.soldanor.registry.SharedService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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
        status = STATUS_RUNNING;
        logger.info("Server started");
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
