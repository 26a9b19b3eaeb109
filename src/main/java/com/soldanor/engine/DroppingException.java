/*
 * Carries the close cause of a session that is shutting down, plus how its connection was dropped.
 * The exception's message and reason are both read from the cause's status.
 */
package com.soldanor.engine;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.engine.close.DropDescriptor;

/** Thrown on a session that is being closed: it cannot take the request. */
public class DroppingException extends Exception {

    private final SessionEngine closeCause;
    private final DropDescriptor dropDescriptor;

    public DroppingException(SessionEngine closeCause, DropDescriptor dropDescriptor) {
        // The close cause must not be null, since its status message is read here.
        super(closeCause.status.message);
        this.closeCause = closeCause;
        this.dropDescriptor = dropDescriptor;
    }

    public SessionEngine getCloseCause() {
        return closeCause;
    }

    public DropDescriptor getDropDescriptor() {
        return dropDescriptor;
    }

    /**
     * The reason is the enum name of the status's error code.
     */
    public String getReason() {
        return closeCause.status.errorCode.name();
    }
}
