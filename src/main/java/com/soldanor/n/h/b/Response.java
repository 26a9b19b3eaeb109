package com.soldanor.n.h.b;

/** The outcome of reading from a connection: whether it was closed, and what was read. */
public class Response {

    public final boolean closed;
    /** Whether the connection must stop writing. */
    public final boolean closeWrite;
    public final Object data;

    public Response(boolean closed, boolean closeWrite, Object data) {
        this.closed = closed;
        this.closeWrite = closeWrite;
        this.data = data;
    }

    @Override
    public String toString() {
        return "closed=" + closed + " closeWrite=" + closeWrite + (data == null ? "" : " " + data);
    }
}
