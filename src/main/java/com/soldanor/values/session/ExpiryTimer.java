package com.soldanor.values.session;

import java.util.Timer;
import java.util.TimerTask;

/** Schedules the expiry of a key: the handler is told after the delay, through a {@link DelayedTask}. */
public final class ExpiryTimer {

    private ExpiryTimer() {
    }

    public static TimerTask schedule(Timer timer, ExpiryHandler handler, long key, long delayMillis) {
        DelayedTask task = new DelayedTask(handler, key, System.currentTimeMillis());
        timer.schedule(task, delayMillis);
        return task;
    }
}
