package com.soldanor.protocol.commands;

import com.soldanor.api.FailureStatus;

/** An error answer with its code, kept in its slot of a CommandQueue. */
class ErrorDetailTask implements Runnable {
    private final SlotHandler slot;
    private final String code;
    private final FailureStatus status;
    private final String message;

    ErrorDetailTask(SlotHandler slot, String code, FailureStatus status, String message) {
        this.slot = slot;
        this.code = code;
        this.status = status;
        this.message = message;
    }

    @Override
    public void run() {
        CommandQueue.getImmediate(this.slot.owner).onErrorDetail(this.code, this.status, this.message);
    }
}
