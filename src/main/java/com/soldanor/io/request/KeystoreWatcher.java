package com.soldanor.io.request;

import com.soldanor.support.LogAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the keystore file of a TLS listener: when the file is replaced, the listener takes
 * the new keys for the connections it accepts from then on. Stops with the listener.
 */
public class KeystoreWatcher {

    private final ServerAcceptor acceptor;
    private final String name;
    private final LogAdapter log;
    private final Context context;

    public KeystoreWatcher(ServerAcceptor acceptor, String name, LogAdapter log, Context context) {
        this.acceptor = acceptor;
        this.name = name;
        this.log = log;
        this.context = context;
    }

    /** Checks the file every interval milliseconds. */
    public void watch(File file, int interval) {
        Timer timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            private long modified = file.lastModified();
            private long length = file.length();

            @Override
            public void run() {
                if (ServerAcceptor.getServerChannel(acceptor) != null && !ServerAcceptor.getServerChannel(acceptor).isOpen()) {
                    timer.cancel();
                    return;
                }
                if (file.lastModified() == modified && file.length() == length) {
                    return;
                }
                modified = file.lastModified();
                length = file.length();
                try {
                    ServerAcceptor.setTcpConfig(acceptor, new TlsConfig(context, null));
                    log.info("Keystore " + file + " reloaded for " + context.name);
                } catch (IOException e) {
                    log.warn("Keystore " + file + " changed but could not be loaded; the previous keys stay in use", e);
                }
            }
        }, interval, interval);
    }
}
