package com.soldanor.values.pool;

import java.util.function.LongConsumer;

/**
 * Measures how much later than asked a thread of the server wakes up: every period it sleeps
 * (direct) or waits on a monitor (buffered) and reports the extra milliseconds to its collector.
 * The measuring thread starts when the collector is set.
 */
public class PerformanceCollector {

    private final String name;
    private final long periodMillis;
    private final boolean direct;
    private final boolean buffered;
    private volatile LongConsumer collector;
    private volatile long lastDelayMillis;
    private Thread thread;

    public PerformanceCollector(String name, long periodMillis, boolean direct, boolean buffered) {
        this.name = name;
        this.periodMillis = periodMillis;
        this.direct = direct;
        this.buffered = buffered;
    }

    public boolean isDirect() {
        return direct;
    }

    public boolean isBuffered() {
        return buffered;
    }

    /** The extra milliseconds of the last wake-up. */
    public long getDelayMillis() {
        return lastDelayMillis;
    }

    public synchronized void setCollector(LongConsumer collector) {
        this.collector = collector;
        if (thread == null) {
            thread = new Thread(this::run, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops measuring. */
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void run() {
        Object monitor = new Object();
        try {
            while (true) {
                long start = System.nanoTime();
                if (buffered && !direct) {
                    synchronized (monitor) {
                        monitor.wait(periodMillis);
                    }
                } else {
                    Thread.sleep(periodMillis);
                }
                long extra = Math.max(0, (System.nanoTime() - start) / 1000000 - periodMillis);
                lastDelayMillis = extra;
                collector.accept(extra);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
