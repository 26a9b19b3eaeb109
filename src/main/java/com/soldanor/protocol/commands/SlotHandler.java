/*
 * Per-slot listener for a CommandQueue. Each event becomes a task stored in the owner's slot at
 * index, replacing any earlier task there, so only the latest event for each slot runs when the
 * queue closes. Open and closed state come from the queue's ImmediateCommandSender. Slot writes
 * lock on the owner, the same monitor that the queue's synchronized close and isReady use.
 */
package com.soldanor.protocol.commands;

import com.soldanor.api.FailureStatus;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.d.session.SessionCallbacks;
import com.soldanor.buffer.Payload;

class SlotHandler implements SessionCallbacks {

    final CommandQueue owner;
    /**
     * Fixed slot position. It must be below the owner's slot count, or each write throws
     * ArrayIndexOutOfBoundsException.
     */
    final int index;
    
    SlotHandler(CommandQueue owner, int index) {
        this.owner = owner;
        this.index = index;
    }
    

    /**
     * Notice and data events create no task and leave the slot as it was.
     */
    @Override
    public void onNotice(ChannelContext notice) {
        
    }


    @Override
    public void onData(Payload data, String encoding) {
        
    }


    @Override
    public boolean isOpen() {
        return CommandQueue.getImmediate(owner).isOpen();
    }


    @Override
    public boolean isClosed() {
        return CommandQueue.getImmediate(owner).isClosed();
    }


    @Override
    public void onStatus(final String message) {
        // Locking the queue keeps this write from overlapping with close or isReady reading the
        // slots.
        synchronized(owner) {
            CommandQueue.getSlots(owner)[index] = new StatusTask(this, message);
        }
    }


    @Override
    public void onClose() {
        synchronized(owner) {
            CommandQueue.getSlots(owner)[index] = new CloseTask(this);
        }
    }


    @Override
    public void onFailure(final FailureStatus status, final String message) {
        synchronized(owner) {
            CommandQueue.getSlots(owner)[index] = new FailureTask(this, status, message);
        }
    }


    @Override
    public void onErrorDetail(final String code, final FailureStatus status, final String message) {
        synchronized(owner) {
            CommandQueue.getSlots(owner)[index] = new ErrorDetailTask(this, code, status, message);
        }
    }


    @Override
    public void onFlag(final String flag, final boolean isEnabled) {
        synchronized(owner) {
            CommandQueue.getSlots(owner)[index] = new FlagTask(this, flag, isEnabled);
        }
    }

}
