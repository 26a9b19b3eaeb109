/*
 * Scheduled task that passes itself to its handler's process method when executed. Its priority is
 * read from the session config's settings limit instead of being fixed at 0, as in SubscribeTask
 * and UnsubscribeTask.
 */
package com.soldanor.buffer2;

import com.soldanor.core.TaskOwner;
import com.soldanor.transport.config.SessionListener;
import com.soldanor.values.ExecutionContext;

class ReconfigureTask extends ScheduledTask {
    /**
     * Kept separately from the listener given to the superclass, and used only in execute.
     */
    final SessionListener handler;
    final Session session;

    ReconfigureTask(final Session session, final ExecutionContext context, final SessionListener sessionListener, final TaskOwner taskOwner, final SessionListener handler) {
        super(context, sessionListener, taskOwner);
        this.session = session;
        this.handler = handler;
    }

    @Override
    public void execute() {
        this.handler.process(this);
    }

    @Override
    protected int priority() {
        // Read on every call, so a change to the session's settings is reflected the next time the
        // priority is asked for.
        return Session.getConfig(this.session).settings.getLimit();
    }
}
