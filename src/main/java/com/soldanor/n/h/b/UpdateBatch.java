package com.soldanor.n.h.b;

import com.soldanor.io.request.BufferChunk;
import com.soldanor.io.request.result.ParsedResponse;

/** The bytes a read of a connection gives, in its read buffer (in use until the reader is done). */
public class UpdateBatch {

    private final BufferChunk chunk;
    private final ParsedResponse parsed;

    UpdateBatch(BufferChunk chunk, ParsedResponse parsed) {
        this.chunk = chunk;
        this.parsed = parsed;
    }

    public BufferChunk chunk() {
        return chunk;
    }

    /** What the read of the channel found; null when the bytes were already buffered. */
    public ParsedResponse parsed() {
        return parsed;
    }
}
