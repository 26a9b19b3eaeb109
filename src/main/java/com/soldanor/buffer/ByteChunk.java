package com.soldanor.buffer;

/**
 * A {@link Chunk} over an array of bytes that is not written any more.
 */
public final class ByteChunk extends Chunk {

    public static final ByteChunk EMPTY = new ByteChunk(new byte[0]);

    public ByteChunk(byte[] bytes) {
        super(bytes, 0, bytes.length, null);
    }

    ByteChunk(byte[] bytes, int start, int end) {
        super(bytes, start, end, null);
    }
}
