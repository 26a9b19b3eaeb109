/*
 * Scheduled task that calls its handler's processUnsubscribe method, rather than process, when
 * executed, and always reports priority 0.
 */
package com.soldanor.buffer2;

import com.soldanor.core.TaskOwner;
import com.soldanor.transport.config.SessionListener;
import com.soldanor.values.ExecutionContext;

class UnsubscribeTask extends ScheduledTask {
    final SessionListener handler;
    final Session session;

    UnsubscribeTask(final Session session, final ExecutionContext context, final SessionListener sessionListener, final TaskOwner taskOwner, final SessionListener handler) {
        super(context, sessionListener, taskOwner);
        this.session = session;
        this.handler = handler;
    }

    @Override
    public void execute() {
        // Unlike SubscribeTask and ReconfigureTask, this routes to the handler's unsubscribe path.
        this.handler.processUnsubscribe(this);
    }

    @Override
    protected int priority() {
        // A fixed 0, the same as SubscribeTask.
        return 0;
    }
}
