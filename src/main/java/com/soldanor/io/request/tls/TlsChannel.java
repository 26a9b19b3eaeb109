package com.soldanor.io.request.tls;

import com.soldanor.io.request.BufferChunk;
import com.soldanor.support.ssl.ParameterSet;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The TLS side of an accepted connection: a {@link SecureChannel} over its non-blocking
 * channel, with the buffers it grows and the state of its handshake. Each operation does what
 * it can without waiting.
 */
public class TlsChannel {

    private final SecureChannel secure;
    private final BufferPool pool = new BufferPool();
    private final ChannelState state = new ChannelState();
    /** Milliseconds allowed for the handshake; 0 for no limit. */
    final int handshakeTimeout;

    /**
     * @param address the client address told to the engine, or null
     * @param pending bytes already read from the connection (after a PROXY header), or null
     */
    public TlsChannel(SocketChannel channel, InetAddress address, int port, BufferChunk pending, int handshakeTimeout,
            boolean needClientAuth, boolean wantClientAuth, SSLContext sslContext) throws IOException {
        this.secure = SecureChannel.create(channel, address, port, needClientAuth, wantClientAuth, null, sslContext, pool);
        this.handshakeTimeout = handshakeTimeout;
        if (pending != null) {
            ByteBuffer bytes = pending.buffer();
            ByteBuffer netIn = pool.allocNetIn(Math.max(engine().getSession().getPacketBufferSize(), bytes.remaining()));
            netIn.put(bytes);
            secure.setNetIn(netIn);
            pending.release();
        }
    }

    SocketChannel channel() {
        return secure.channel();
    }

    private SSLEngine engine() {
        return SecureChannel.engineOf(secure);
    }

    /** The engine's parameters, to be set before the handshake. */
    public ParameterSet getParameters() {
        return new ParameterSet(engine());
    }

    /** Takes the handshake as far as it goes without waiting; true once it is finished. */
    boolean handshake() throws IOException {
        return secure.handshake(state, null, false, false);
    }

    /** The channel operation the handshake waits for. */
    int handshakeInterest() {
        return state.getInterestOps();
    }

    String describe() {
        return secure.protocol() + " " + secure.cipherSuite();
    }

    /** Reads decrypted bytes: their number, 0 if none yet, -1 once the client said goodbye. */
    int read(byte[] b, int off, int len) throws IOException {
        if (pool.appIn().position() == 0 && secure.unwrap(false, false, null, true) == -1) {
            return -1;
        }
        ByteBuffer app = pool.appIn();
        app.flip();
        int n = Math.min(len, app.remaining());
        app.get(b, off, n);
        app.compact();
        return n;
    }

    /** Encrypts and sends what the channel takes; true once src and all bytes kept before are sent. */
    boolean write(ByteBuffer src) throws IOException {
        return secure.write(src, null, false);
    }

    /** Closes the connection, saying goodbye first if graceful. */
    void close(boolean graceful) throws IOException {
        if (graceful) {
            try {
                secure.closeOutbound();
            } catch (IOException e) {
                // the goodbye is not owed to a client that went away
            }
        }
        secure.close(ByteBuffer.allocate(engine().getSession().getPacketBufferSize()));
    }
}
