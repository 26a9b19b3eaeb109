package com.soldanor.binding.task;

import com.soldanor.values.Handle;
import com.soldanor.values.Handles;
import com.soldanor.values.Session;

/**
 * The hold of a running task on its preset {@link Session}, as {@link TaskBase} keeps it: a
 * handle opened when the task starts and released when it ends.
 */
final class Lifecycle {

    private final Session session;
    private final String name;
    private volatile Handle handle;

    Lifecycle() {
        this(null, null);
    }

    Lifecycle(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    void start(Object task) {
        if (session != null)
            handle = Handles.open(session.getChannel(), name);
    }

    static void release(Lifecycle lifecycle) {
        Handle held = lifecycle.handle;
        if (held != null)
            held.release();
    }
}
