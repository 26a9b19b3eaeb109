package com.soldanor.n.h.b;

/** The outcome of writing a buffer to a connection: whether all of it went out. */
public class DecodeResult {

    public final boolean complete;
    private final Object data;
    private final int size;

    DecodeResult(boolean complete, Object data, int size) {
        this.complete = complete;
        this.data = data;
        this.size = size;
    }

    public Object getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
