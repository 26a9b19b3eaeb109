package com.soldanor.values.text;

import java.io.ByteArrayOutputStream;

/**
 * A growing in-memory sink of bytes.
 */
public class ByteSink extends ByteArrayOutputStream {

    public ByteSink(int size) {
        super(size);
    }
}
