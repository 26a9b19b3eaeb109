package com.soldanor.net.io.selector;

/** The work queued for the selector thread, as sampled: its length and the oldest one's wait. */
public class WriteStats {

    public final int writeQueueSize;
    public final long writeQueueWait;

    public WriteStats(int writeQueueSize, long writeQueueWait) {
        this.writeQueueSize = writeQueueSize;
        this.writeQueueWait = writeQueueWait;
    }
}
