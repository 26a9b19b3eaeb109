package com.soldanor.io.request;

import java.nio.ByteBuffer;

/**
 * A byte buffer held by a connection for reading or writing, with the state of its use: in use
 * by an operation, released by its owner, or to be released when the current use ends.
 */
public class BufferChunk {

    /** Smallest size of a read or write buffer. */
    private static final int MIN_SIZE = 8192;

    private final int kind;
    private ByteBuffer buffer;
    private boolean inUse;
    private boolean released;
    private boolean releasePending;

    private BufferChunk(int size, int kind) {
        this.kind = kind;
        this.buffer = empty(size);
    }

    /**
     * A chunk with an empty buffer of at least the given size.
     * @param kind 0 for reading, 1 for writing, 4 for a temporary buffer (of the exact size)
     */
    public static BufferChunk allocate(int size, int kind) {
        return new BufferChunk(size, kind);
    }

    private ByteBuffer empty(int size) {
        ByteBuffer fresh = ByteBuffer.allocate(kind == 4 ? size : Math.max(size, MIN_SIZE));
        fresh.flip();
        return fresh;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public synchronized boolean isInUse() {
        return inUse;
    }

    /** Starts or ends a use; ending it releases the chunk if a release was asked meanwhile. */
    public synchronized void setInUse(boolean inUse) {
        this.inUse = inUse;
        if (!inUse && releasePending) {
            releasePending = false;
            released = true;
        }
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized void markReleasePending() {
        releasePending = true;
    }

    /** Gives the chunk up: its owner no longer uses it. */
    public synchronized void release() {
        inUse = false;
        released = true;
    }

    /** Ends the current use; with dispose, also gives the chunk up. */
    public void release(boolean dispose) {
        setInUse(false);
        if (dispose) {
            release();
        }
    }

    /** Empties the buffer. */
    public void reset() {
        buffer.clear();
        buffer.flip();
    }

    /** Takes a released chunk back into use by its owner, empty. */
    public synchronized void prepare() {
        if (released) {
            released = false;
            reset();
        }
    }

    /** Makes the buffer hold at least size bytes, keeping its content, position and limit. */
    public void ensureCapacity(int size, int kind) {
        if (buffer.capacity() < size) {
            int position = buffer.position();
            int limit = buffer.limit();
            buffer = copyOf(limit, size);
            buffer.limit(limit).position(position);
        }
    }

    /**
     * Moves the content of a buffer being filled (the bytes before its position) to one of at
     * least size bytes, open for filling up to its capacity.
     */
    public void resize(int size, int kind) {
        buffer = copyOf(buffer.position(), Math.max(size, buffer.position()));
    }

    /** A buffer of the given capacity holding the first count bytes of this one, positioned after them. */
    private ByteBuffer copyOf(int count, int capacity) {
        ByteBuffer bigger = ByteBuffer.allocate(capacity);
        bigger.put(buffer.duplicate().position(0).limit(count));
        return bigger;
    }

    /** Gives the chunk up and drops its buffer. */
    public void dispose() {
        release();
        buffer = empty(0);
    }
}
