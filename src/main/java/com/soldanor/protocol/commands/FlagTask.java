package com.soldanor.protocol.commands;

/** A flag answer kept in its slot of a CommandQueue. */
class FlagTask implements Runnable {
    private final SlotHandler slot;
    private final String flag;
    private final boolean isSet;

    FlagTask(SlotHandler slot, String flag, boolean isSet) {
        this.slot = slot;
        this.flag = flag;
        this.isSet = isSet;
    }

    @Override
    public void run() {
        CommandQueue.getImmediate(this.slot.owner).onFlag(this.flag, this.isSet);
    }
}
