package com.soldanor.protocol.commands;

/** A status answer kept in its slot of a CommandQueue. */
class StatusTask implements Runnable {
    private final SlotHandler slot;
    private final String message;

    StatusTask(SlotHandler slot, String message) {
        this.slot = slot;
        this.message = message;
    }

    @Override
    public void run() {
        CommandQueue.getImmediate(this.slot.owner).onStatus(this.message);
    }
}
