package com.soldanor.util.concurrent;

import java.util.Timer;
import java.util.TimerTask;

/** Runs tasks after a delay on one daemon timer thread of the given name. */
public class TaskScheduler {

    private final Timer timer;

    public TaskScheduler(String threadName) {
        this.timer = new Timer(threadName, true);
    }

    public void schedule(final Runnable task, long delayMs) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, Math.max(0L, delayMs));
    }
}
