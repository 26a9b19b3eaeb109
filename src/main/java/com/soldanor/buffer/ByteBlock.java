/*
 * Wraps a byte array as a Payload and hands back the same reference.
 */
package com.soldanor.buffer;

public class ByteBlock extends Payload {
    private byte[] bytes;

    public ByteBlock(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
