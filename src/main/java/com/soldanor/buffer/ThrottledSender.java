/*
 * Throttles frame writes to the Transport's channel. At most one frame is in flight, a newer frame
 * replaces an unsent pending one, and a send starts no sooner than sendInterval milliseconds after
 * the last one. submit either sends at once, leaves the frame pending, or schedules a FlushTask
 * for the rest of the wait. releaseSlot, reached through releaseDelayed, clears inFlight and
 * resubmits any pending frame. An interval of -1 turns throttling off, and the fields are guarded
 * by the instance lock.
 */
package com.soldanor.buffer;

class ThrottledSender {
    final Transport owner;
    /**
     * True from sendPending until releaseSlot, so only one throttled frame is outstanding.
     */
    private boolean inFlight;
    /**
     * The latest frame waiting to go out; a newer submit overwrites it, so frames in between are
     * dropped.
     */
    private Frame pending;
    private long lastSendTime;

    private static final String tag = "";

    private ThrottledSender(Transport owner) {
        this.owner = owner;
        this.lastSendTime = 0L;
        this.inFlight = false;
    }

    ThrottledSender(Transport owner, EmptyMarker marker) {
        this(owner);
    }

    public void submit(Frame frame) {
        int[] flags = Chunk.flowFlags();
        boolean sendNow = false;
        // -1 disables throttling: the frame is written at once with immediate false, and no state
        // changes.
        if (Transport.sendInterval() == -1L) {
            this.sendFrame(frame, false);
            return;
        }
        synchronized(this) {
            decide: {
                // While a frame is in flight the new one only replaces pending, and releaseSlot
                // resubmits it later.
                if (this.inFlight) {
                    this.pending = frame;
                    if (flags == null) {
                        break decide;
                    }
                }

                // A pending frame already has a FlushTask or an immediate send coming, so
                // replacing it is enough.
                if (this.pending != null) {
                    this.pending = frame;
                    if (flags == null) {
                        break decide;
                    }
                }

                this.pending = frame;
                long now = System.currentTimeMillis();
                // With lastSendTime 1000 and interval 200, a submit at 1150 schedules a task
                // 1000+200-1150 = 50 ms later, while one at 1250 sends immediately.
                if (now >= this.lastSendTime + Transport.sendInterval()) {
                    sendNow = true;
                    if (flags == null) {
                        break decide;
                    }
                }
                Transport.timer().schedule(new FlushTask(this), this.lastSendTime + Transport.sendInterval() - now);
            }
        }

        // The send runs after the lock is released; sendPending takes the lock again to claim the
        // frame.
        if (sendNow) {
            this.sendPending();
        }
    }

    private void releaseSlot() {
        int[] flags = Chunk.flowFlags();
        if (Transport.sendInterval() == -1L) {
            return;
        }
        synchronized(this) {

            assert this.inFlight;

            this.inFlight = false;
            // submit re-enters the same monitor, so the pending frame goes through the usual
            // timing checks; lastSendTime is refreshed here only when nothing was pending.
            if (this.pending != null) {
                Frame next = this.pending;
                this.pending = null;
                this.submit(next);
                if (flags != null) {
                    this.lastSendTime = System.currentTimeMillis();
                }
            } else {
                // With nothing pending, the next interval counts from when the slot was freed.
                this.lastSendTime = System.currentTimeMillis();
            }
        }
    }

    private void sendPending() {
        Frame frame;
        synchronized(this) {

            assert !this.inFlight;

            assert this.pending != null;

            // Claims the slot and timestamps the send before writing, so frames submitted
            // meanwhile stay pending.
            this.inFlight = true;
            frame = this.pending;
            this.pending = null;
            this.lastSendTime = System.currentTimeMillis();
        }

        this.sendFrame(frame, true);
    }

    private void sendFrame(Frame frame, boolean immediate) {
        SendCallback callback = new SendCallback(this);
        // Writes a new Frame built from the payload with the flag false, not the submitted frame
        // itself.
        Frame copy = new Frame(frame.payload(), false);
        byte[] header = copy.header();
        byte[] payload = copy.payload();
        Payload.logBytes(tag, header, payload, payload.length);
        // The SendCallback holds this sender; immediate is true only for throttled sends.
        Transport.channelOf(this.owner).write(header, header.length, payload, payload.length, callback, immediate, false);
    }

    static void sendDelayed(ThrottledSender sender) {
        sender.sendPending();
    }

    static void releaseDelayed(ThrottledSender sender) {
        sender.releaseSlot();
    }

}
