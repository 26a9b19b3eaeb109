package com.soldanor.io.request;

import java.util.Arrays;

/** Bytes kept back to be written later, to which more bytes can be added. */
public class PartialData {

    private byte[] bytes;

    /** Keeps the first length bytes of data. */
    public PartialData(byte[] data, int length) {
        bytes = Arrays.copyOf(data, length);
    }

    /** Adds the first length bytes of data. */
    public void append(byte[] data, int length) {
        int start = bytes.length;
        bytes = Arrays.copyOf(bytes, start + length);
        System.arraycopy(data, 0, bytes, start, length);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
