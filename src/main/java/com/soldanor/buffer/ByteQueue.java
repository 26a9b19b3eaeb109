package com.soldanor.buffer;

import java.nio.charset.CharacterCodingException;

import com.soldanor.p.text.CharRope;

/**
 * A queue of bytes that can be consumed from its head in several ways.
 */
public interface ByteQueue {

    void clear();

    int size();

    boolean isEmpty();

    /** Removes all bytes and returns them in a new array. */
    byte[] drainBytes();

    /** Returns a copy of all bytes, leaving the queue intact. */
    byte[] toByteArray();

    /** Returns a chunk holding (at least) the first count bytes, when there are so many. */
    Chunk coalesce(int count);

    /** Removes the first count bytes and returns them. */
    ByteQueue split(int count);

    void discard(int count);

    void copyTo(byte[] dest, int offset);

    /**
     * Decodes the bytes as UTF-8 text and appends it to dest; when shareable is false an
     * incomplete character at the end is left in the queue, otherwise all bytes are taken.
     */
    void writeTo(CharRope dest, boolean shareable) throws CharacterCodingException;
}
