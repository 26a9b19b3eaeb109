package com.soldanor.binding.task;

import com.soldanor.init.Logger;
import com.soldanor.values.Session;

/**
 * A task whose body may fail with one checked exception; a failure is reported through
 * {@link #reportError}, which releases its {@link Lifecycle} and logs it.
 */
abstract class ExceptionTask<E1 extends Exception> implements Runnable {

    private static final Logger log = Logger.getLogger("com.soldanor.binding.task");

    final Lifecycle lifecycle;

    ExceptionTask() {
        this.lifecycle = new Lifecycle();
    }

    ExceptionTask(Session session, String name) {
        this.lifecycle = new Lifecycle(session, name);
    }

    @Override
    public abstract void run();

    public void onError(Exception failure) {
        log.error("Task " + this + " failed", failure);
    }

    void reportError(Exception failure) {
        Lifecycle.release(lifecycle);
        onError(failure);
    }
}
