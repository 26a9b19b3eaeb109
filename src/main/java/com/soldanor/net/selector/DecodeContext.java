package com.soldanor.net.selector;

/**
 * Counters of one I/O operation on a connection: bytes moved, engine operations, whether
 * buffered data was used. The static methods accept a null context, which counts nothing.
 */
public class DecodeContext {

    private long transferred;
    private int operations;
    private boolean buffered;
    private int expected;

    public static void addTransferred(DecodeContext ctx, int bytes) {
        if (ctx != null) {
            ctx.transferred += bytes;
        }
    }

    /** The same count as {@link #addTransferred}. */
    public static void countBytes(DecodeContext ctx, int bytes) {
        addTransferred(ctx, bytes);
    }

    public static void markBuffered(DecodeContext ctx) {
        if (ctx != null) {
            ctx.buffered = true;
        }
    }

    public static void countOperation(DecodeContext ctx) {
        if (ctx != null) {
            ctx.operations++;
        }
    }

    /** Notes the number of bytes a write is about to offer. */
    public void expectWrite(int bytes) {
        expected += bytes;
    }

    public long getTransferred() {
        return transferred;
    }

    public int getOperations() {
        return operations;
    }

    public boolean isBuffered() {
        return buffered;
    }

    public int getExpected() {
        return expected;
    }
}
