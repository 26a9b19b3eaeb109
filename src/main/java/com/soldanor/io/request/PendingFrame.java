package com.soldanor.io.request;

/** A frame to be written: the bytes kept back from before (tail) followed by the new ones (head). */
public class PendingFrame {

    public final byte[] tailBytes;
    public final int tailLength;
    public final byte[] headBytes;
    public final int headLength;

    public PendingFrame(byte[] tailBytes, int tailLength, byte[] headBytes, int headLength) {
        this.tailBytes = tailBytes;
        this.tailLength = tailLength;
        this.headBytes = headBytes;
        this.headLength = headLength;
    }
}
