package com.soldanor.binding;

import com.soldanor.init.Logger;

/**
 * A task whose body may fail with up to four checked exceptions; {@link Task3} and {@link Task2}
 * fill the rest with {@link RuntimeException}. A failure not handled by a subclass is logged.
 */
public abstract class Task4<E1 extends Exception, E2 extends Exception, E3 extends Exception, E4 extends Exception> {

    private static final Logger log = Logger.getLogger("com.soldanor.binding.task");

    /** Called when the task begins. */
    protected void begin() {
    }

    public void onSuccess() {
    }

    public void onError(Exception failure) {
        onThrowable(failure);
    }

    public void onThrowable(Throwable failure) {
        log.error("Task " + this + " failed", failure);
    }
}
