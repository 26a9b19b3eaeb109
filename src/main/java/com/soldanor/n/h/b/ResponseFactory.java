/*
 * A static factory for the read and write results of a connection. Each method passes its
 * arguments straight to the matching constructor, which lets callers outside the package build
 * DecodeResult and UpdateBatch, whose constructors are package-private.
 */
package com.soldanor.n.h.b;

import com.soldanor.io.request.BufferChunk;
import com.soldanor.io.request.result.InputResult;
import com.soldanor.io.request.result.ParsedResponse;

/** Makes the results of the reads and writes of a connection. */
public final class ResponseFactory {

    /**
     * Private so that the class is used only through its static methods.
     */
    private ResponseFactory() {
    }

    public static Response newResponse(boolean closed, boolean closeWrite, Object data) {
        return new Response(closed, closeWrite, data);
    }

    public static InputResult createInputResult(boolean closed, boolean closeWrite, ParsedResponse parsed) {
        return new InputResult(closed, closeWrite, parsed);
    }

    /** A write result that carries data and its size. */
    public static DecodeResult newDecodeResult(boolean complete, Object data, int size, boolean unused) {
        return new DecodeResult(complete, data, size);
    }

    public static DecodeResult createDecodeResult(boolean complete, boolean b, boolean c, boolean d) {
        // Yields a result with no data and a size of 0.
        return new DecodeResult(complete, null, 0);
    }

    public static UpdateBatch createBatch(BufferChunk chunk, ParsedResponse parsed) {
        return new UpdateBatch(chunk, parsed);
    }

    public static ParsedResponse createParsed(boolean a, boolean b, boolean c, boolean d) {
        return new ParsedResponse(a, b, c, d);
    }
}
