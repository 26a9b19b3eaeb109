package com.soldanor.io.request.result;

import com.soldanor.n.h.b.Response;

/** The outcome of reading from a connection into its read buffer; see {@link Response}. */
public class InputResult extends Response {

    public InputResult(boolean closed, boolean closeWrite, ParsedResponse parsed) {
        super(closed, closeWrite, parsed);
    }
}
