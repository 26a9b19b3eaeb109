/*
 * Makes a pool that never drops a task on a full queue: dispatch waits up to retryMillis for room,
 * warns unless the context is silent, and tries again until the task fits.
 */
package com.soldanor.values.pool.scheduling;

import com.soldanor.init.Defaults;
import com.soldanor.init.LogLevel;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.Task;

import java.util.concurrent.TimeUnit;

/** A {@link PlainSubscription} whose dispatch, while the queue is full, warns every retryMillis and tries again. */
public class RetrySubscription extends PlainSubscription {
    private final long retryMillis;

    public RetrySubscription(InitContext context, int conc1, int conc2, Long bufSize, Integer permits, Long limit, long retryMillis, Defaults defaults) {
        super(context, conc1, conc2, bufSize, permits, limit, defaults);
        this.retryMillis = retryMillis;
    }

    @Override
    void offer(Task task) throws InterruptedException {
        // An interrupt during the timed wait escapes here, and dispatch turns it into a
        // RejectedExecutionException.
        while (!queue.offer(task, retryMillis, TimeUnit.MILLISECONDS))
            if (!silent)
                primaryChannel.log(LogLevel.WARN, "Queue of pool " + name + " still full, retrying", null);
    }
}
