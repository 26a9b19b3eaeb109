package com.soldanor.io.request.tls;

import java.nio.ByteBuffer;

/**
 * Gives the buffers of one TLS channel and grows them, keeping their content; remembers the
 * channel's current buffer of decrypted data.
 */
public class BufferPool {

    private ByteBuffer appIn;

    /** A buffer for encrypted bytes read from the network, ready to be filled. */
    public ByteBuffer allocNetIn(int size) {
        return ByteBuffer.allocate(size);
    }

    /** A buffer for encrypted bytes to send, empty (nothing to send). */
    public ByteBuffer allocNetOut(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.flip();
        return buffer;
    }

    /** A buffer for decrypted bytes, ready to be filled. */
    public ByteBuffer allocAppIn(int size) {
        appIn = ByteBuffer.allocate(size);
        return appIn;
    }

    public ByteBuffer growAppIn(ByteBuffer buffer, int size) {
        appIn = grow(buffer, size);
        return appIn;
    }

    public ByteBuffer growNetIn(ByteBuffer buffer, int size) {
        return grow(buffer, size);
    }

    public ByteBuffer growNetOut(ByteBuffer buffer, int size) {
        return grow(buffer, size);
    }

    /** The buffer of decrypted bytes given last (it is being filled). */
    public ByteBuffer appIn() {
        return appIn;
    }

    /** A bigger buffer being filled, holding the bytes written so far into the given one. */
    private static ByteBuffer grow(ByteBuffer buffer, int size) {
        ByteBuffer bigger = ByteBuffer.allocate(Math.max(size, buffer.position()));
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }
}
