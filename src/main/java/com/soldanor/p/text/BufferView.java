package com.soldanor.p.text;

import java.nio.ByteBuffer;

/** A copy of the bytes that remained in a buffer, which it takes from the buffer. */
public class BufferView {

    private final byte[] bytes;

    public BufferView(ByteBuffer buffer) {
        bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }
}
