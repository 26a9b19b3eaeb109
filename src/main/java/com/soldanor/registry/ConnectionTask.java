package com.soldanor.registry;

import com.soldanor.control.ControlRequest;
import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConnectionListener;

import java.util.concurrent.Semaphore;

/**
 * Sends a licence client's last key to its licence server (when the server stops), then
 * releases the semaphore its starter waits on.
 */
class ConnectionTask implements Runnable {

    /** Seconds allowed to the request; the starter waits 5.5 s at most. */
    private static final int TIMEOUT_SECONDS = 5;

    private final PollingSessionConnector connector;

    private final String key;

    private final ConnectionListener listener;

    private final ClientSettings settings;

    private final Semaphore done;

    ConnectionTask(PollingSessionConnector connector, String key, ConnectionListener listener, ClientSettings settings, Semaphore done) {
        this.connector = connector;
        this.key = key;
        this.listener = listener;
        this.settings = settings;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            new ControlRequest().send(key, TIMEOUT_SECONDS, listener, settings, true, false);
        } catch (Exception e) {
            listener.warn("Licence server not notified: " + e);
        } finally {
            done.release();
        }
    }
}
