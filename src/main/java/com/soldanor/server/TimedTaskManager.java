package com.soldanor.server;

import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** Runs tasks at given times on one timer thread of the server. */
public class TimedTaskManager extends SharedService {

    private final Timer timer = new Timer("timed tasks", true);

    public TimedTaskManager() throws Environment {
        super(TimedTaskManager.class.getName());
    }

    public static TimedTaskManager getInstance() {
        return SharedService.getInstance(TimedTaskManager.class);
    }

    /** Runs the task at the given time (ms), then every period ms when the period is positive. */
    public void schedule(final Runnable task, long period, long time, boolean fixedRate) {
        TimerTask run = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        if (period <= 0) {
            timer.schedule(run, new Date(time));
        } else if (fixedRate) {
            timer.scheduleAtFixedRate(run, new Date(time), period);
        } else {
            timer.schedule(run, new Date(time), period);
        }
    }
}
