package com.soldanor.protocol.commands;

/** A close answer kept in its slot of a CommandQueue. */
class CloseTask implements Runnable {
    private final SlotHandler slot;

    CloseTask(SlotHandler slot) {
        this.slot = slot;
    }

    @Override
    public void run() {
        CommandQueue.getImmediate(this.slot.owner).onClose();
    }
}
