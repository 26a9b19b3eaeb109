package com.soldanor.values.session;

/** A unit of work handed to a pool by {@link TransportBase#dispatch(Task)}; a pool thread starts it. */
public interface Task {
    void start();
}
