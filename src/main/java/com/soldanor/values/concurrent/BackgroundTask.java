package com.soldanor.values.concurrent;

import com.soldanor.values.session.Task;

/** A unit of work run on a pool thread (see {@code TransportBase.dispatch}). */
public abstract class BackgroundTask implements Task {

    @Override
    public abstract void start();
}
