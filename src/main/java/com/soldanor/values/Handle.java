package com.soldanor.values;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A hold on a channel, opened by {@link Handles#open}; it stays open until released, once,
 * whether or not it was detached from the task that opened it before.
 */
public final class Handle {

    final String channel;
    final String name;
    private volatile boolean attached = true;
    private final AtomicBoolean released = new AtomicBoolean();

    Handle(String channel, String name) {
        this.channel = channel;
        this.name = name;
    }

    public void detach() {
        attached = false;
    }

    public void release() {
        if (released.compareAndSet(false, true))
            Handles.closed(this);
    }
}
