package com.soldanor.http.chunked;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads a "deflate" coded body; closing it also ends its {@link Inflater}, which an
 * {@link InflaterInputStream} given its own inflater leaves open.
 */
final class InflaterStream extends InflaterInputStream {

    private final Inflater inflater;

    InflaterStream(ChunkedBodyReader reader, InputStream in, Inflater inflater, int size) {
        super(in, inflater, size);
        this.inflater = inflater;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            inflater.end();
        }
    }
}
