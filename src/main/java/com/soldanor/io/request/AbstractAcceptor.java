package com.soldanor.io.request;

import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.init.Config;
import com.soldanor.jmx.AcceptPauseListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/** A listener of the server: accepts the connections of one server socket. */
public abstract class AbstractAcceptor {

    private static final LoggerFactory listenerLogs = Logger.getFactory("com.soldanor.net.listener");
    private static final LoggerFactory connectionLogs = Logger.getFactory("com.soldanor.net.connections");

    /** The settings of the listener. */
    protected final Context config;
    /** Log of the listener's life: bind, keystore, stop. */
    protected final Logger log;
    /** Log of the connections it accepts. */
    protected final Logger connectionLog;
    /** Why the listener stopped, once it did. */
    protected volatile Exception stopCause;
    /** Told of each pause of accepting (see AcceptPolicy), once it ends. */
    private final List<AcceptPauseListener> pauseListeners = new CopyOnWriteArrayList<>();

    protected AbstractAcceptor(Context config) {
        this.config = config;
        this.log = listenerLogs.getLogger(config);
        this.connectionLog = connectionLogs.getLogger(config);
    }

    /**
     * Starts accepting on a thread of its own.
     * @param started released once the thread runs, or null
     * @param proceed acquired by the thread before it accepts the first connection, or null
     */
    public abstract void startAccepting(Semaphore started, Semaphore proceed, Config config);

    /** Stops accepting and closes the server socket. */
    public abstract void halt();

    public void addListener(AcceptPauseListener listener) {
        pauseListeners.add(listener);
    }

    protected void reportPause(long millis) {
        for (AcceptPauseListener listener : pauseListeners) {
            listener.onPause(millis);
        }
    }

    protected void reportAcceptFailure(IOException e) {
        connectionLog.warn("Accept failed on " + config.name, e);
    }
}
