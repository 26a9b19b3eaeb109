package com.soldanor.engine.buffer2;

import java.util.ArrayList;
import java.util.List;

/** Tasks run when the session layer starts: registered ones wait for {@link #start()}, later ones run at once. */
public final class SessionHooks {

    private static final List<Runnable> waiting = new ArrayList<>();
    private static boolean started;

    private SessionHooks() {
    }

    public static void register(Runnable task) {
        synchronized (waiting) {
            if (!started) {
                waiting.add(task);
                return;
            }
        }
        task.run();
    }

    public static void start() {
        List<Runnable> tasks;
        synchronized (waiting) {
            started = true;
            tasks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
