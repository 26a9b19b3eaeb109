/*
 * Timer task that, when its timer runs it, asks the engine to close the named session with an
 * EXPIRED close reason.
 */
package com.soldanor.session.bind;

import com.soldanor.engine.close.CloseReason;

import java.util.TimerTask;

/** Closes a session whose lifetime ran out. */
class BindTask extends TimerTask {

    private final SessionBinder2 binder;
    private final String sessionId;

    BindTask(SessionBinder2 binder, String sessionId) {
        this.binder = binder;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        SessionBinder2.getServices().engine.closeSession(sessionId, CloseReason.EXPIRED.create());
    }
}
