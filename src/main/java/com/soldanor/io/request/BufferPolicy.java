package com.soldanor.io.request;

/** How connections treat the buffers they released. */
public class BufferPolicy {

    /** The policy in force. */
    public static BufferPolicy current = new BufferPolicy(false);

    /** Whether a connection keeps its released buffers for its next operations. */
    public final boolean retainBuffers;

    public BufferPolicy(boolean retainBuffers) {
        this.retainBuffers = retainBuffers;
    }
}
