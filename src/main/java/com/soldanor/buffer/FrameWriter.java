package com.soldanor.buffer;

/**
 * The channel a Transport writes its frames on; it calls callback.done() once a write is complete.
 */
public interface FrameWriter {
    void write(byte[] header, int headerLength, byte[] payload, int payloadLength, SendCallback callback,
            boolean immediate, boolean closing);
}
