package com.soldanor.values.pool.scheduling;

import com.soldanor.init.Defaults;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.Task;

/** A {@link PlainSubscription} whose dispatch, when the queue is full, starts the task in the dispatching thread. */
public class HandlerSubscription extends PlainSubscription {

    public HandlerSubscription(InitContext context, int conc1, int conc2, Long bufSize, Integer permits, Long limit, Defaults defaults) {
        super(context, conc1, conc2, bufSize, permits, limit, defaults);
    }

    @Override
    void offer(Task task) {
        if (!queue.offer(task))
            task.start();
    }
}
