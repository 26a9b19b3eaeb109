package com.soldanor.transport;

import java.util.Arrays;

/**
 * One outgoing packet of a session's stream: its bytes, the stream positions it was made for
 * (init/reuse), a reference count and the packet chained after it.
 */
public class Context {
    private byte[] data;
    private int size;
    private long start;
    private long sequence;
    private int references;
    private Context next;

    public Context(int capacity) {
        this.data = new byte[capacity];
    }

    public void init(long start, long sequence) {
        this.start = start;
        this.sequence = sequence;
        this.references = 1;
    }

    public void reuse(long start, long sequence) {
        clear();
        init(start, sequence);
    }

    public void write(byte[] bytes, int offset, int length) {
        if (this.size + length > this.data.length) {
            this.data = Arrays.copyOf(this.data, Math.max(this.data.length * 2, this.size + length));
        }
        System.arraycopy(bytes, offset, this.data, this.size, length);
        this.size += length;
    }

    /** A copy of the packet's bytes (session layer: resent on recovery). */
    public byte[] toByteArray() {
        return Arrays.copyOf(this.data, this.size);
    }

    public long getMemorySize() {
        return this.data.length;
    }

    public int getDataSize() {
        return this.size;
    }

    public int getCapacity() {
        return this.data.length;
    }

    public void retain() {
        this.references++;
    }

    public void release() {
        if (--this.references <= 0) {
            clear();
        }
    }

    public void clear() {
        this.size = 0;
        this.next = null;
    }

    public void chain(Context next) {
        this.next = next;
    }
}
