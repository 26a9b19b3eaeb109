package com.soldanor.buffer;

/**
 * Completion of a frame write: frees the sender's in-flight slot.
 */
public class SendCallback {
    private final ThrottledSender sender;

    SendCallback(ThrottledSender sender) {
        this.sender = sender;
    }

    public void done() {
        ThrottledSender.releaseDelayed(this.sender);
    }
}
