/*
 * Keeps a failure status and message, then hands both to the handler that
 * CommandQueue.getImmediate returns for the slot's owner.
 */
package com.soldanor.protocol.commands;

import com.soldanor.api.FailureStatus;

/** A failure answer kept in its slot of a CommandQueue. */
class FailureTask implements Runnable {
    private final SlotHandler slot;
    private final FailureStatus status;
    private final String message;

    FailureTask(SlotHandler slot, FailureStatus status, String message) {
        this.slot = slot;
        this.status = status;
        this.message = message;
    }

    @Override
    public void run() {
        CommandQueue.getImmediate(this.slot.owner).onFailure(this.status, this.message);
    }
}
