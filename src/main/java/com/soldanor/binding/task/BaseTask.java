package com.soldanor.binding.task;

import com.soldanor.init.Logger;
import com.soldanor.values.Session;

/** A task that ends in {@link #onSuccess()} or {@link #onThrowable}, releasing its {@link Lifecycle}. */
public abstract class BaseTask implements Runnable {

    private static final Logger log = Logger.getLogger("com.soldanor.binding.task");

    final Lifecycle lifecycle;

    BaseTask() {
        this.lifecycle = new Lifecycle();
    }

    BaseTask(Session session, String name) {
        this.lifecycle = new Lifecycle(session, name);
    }

    @Override
    public abstract void run();

    public void onSuccess() {
        Lifecycle.release(lifecycle);
    }

    public void onThrowable(Throwable thrown) {
        Lifecycle.release(lifecycle);
        log.error("Task " + this + " failed", thrown);
    }
}
