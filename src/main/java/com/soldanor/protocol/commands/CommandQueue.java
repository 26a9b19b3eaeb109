/*
 * Collects one Runnable per slot, filled through the SlotHandler listeners that getListener hands
 * out, and runs them in index order on close once isReady finds the slots set. It also holds the
 * static flag that the senders and the encoder in this package read to choose their branches.
 */
package com.soldanor.protocol.commands;

import com.soldanor.protocol.Session;
import com.soldanor.d.session.SessionCallbacks;
import com.soldanor.d.session.StreamSource;

public class CommandQueue implements StreamSource {

    private final ImmediateCommandSender immediate;
    /**
     * Sized once in the constructor. Entries stay null until the matching SlotHandler stores a
     * task.
     */
    private Runnable[] slots;

    // control flag consulted by the loops and branches of the command senders
    private static int FLAG = 0;
    static { if (probeFlag() == 0) setFlag(73); }
    
    public CommandQueue(Session session, boolean solicited, boolean streaming, int size) {
        immediate = new ImmediateCommandSender(session, solicited, streaming);
        slots = new Runnable[size];
    }
    

    @Override
    public synchronized void close() {
        int flag = getFlag();
        // Assumes every slot is filled, as isReady checks. With flag 0 all slots run from index 0
        // up; otherwise only slot 0 runs.
        for (int n = 0; n < slots.length; n++) {
            slots[n].run();
            if (flag != 0) break;
        }
    }

    
    @Override
    public SessionCallbacks getListener(int n) {
        // Each call builds a new handler bound to index n. n is not checked here, so an index
        // outside the slot array fails only when that handler writes its slot.
        return new SlotHandler(this, n);
    }

    
    @Override
    public synchronized boolean isReady() {
        int probe = probeFlag();
        // With flag 0 the probe is 18 and every slot is checked; otherwise only slot 0 is. A queue
        // of size 0 counts as ready at once.
        for (int n = 0; n < slots.length; n++) {
            if (slots[n] == null) return false;
            if (probe == 0) break;
        }
        return true;
    }


    /**
     * Package-level accessors let SlotHandler reach the private state, and callers lock on the
     * queue before they touch slots.
     */
    static ImmediateCommandSender getImmediate(CommandQueue queue) {
        return queue.immediate;
    }

    static Runnable[] getSlots(CommandQueue queue) {
        return queue.slots;
    }
    
    
    /**
     * The static initializer runs while FLAG is 0, when probeFlag returns 18, so it skips its
     * setFlag call; FLAG changes only through calls made here from outside.
     */
    public static void setFlag(int value) {
        FLAG = value;
    }
    
    public static int getFlag() {
        return FLAG;
    }

    // 18 while no flag is set, 0 otherwise
    public static int probeFlag() {
        if (getFlag() == 0) {
            return 18;
        }
        return 0;
    }

}
