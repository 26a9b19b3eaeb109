package com.soldanor.jmx;

/**
 * Carries out the JMX shutdown on a thread of its own, so the JMX call returns first: it ends the
 * process, whose shutdown hook stops the server. Making one does nothing until {@link #start()}.
 */
public class MonitorTask extends Thread {

    public MonitorTask(Object unused) {
        super("jmx-shutdown");
    }

    @Override
    public void run() {
        System.exit(0);
    }
}
