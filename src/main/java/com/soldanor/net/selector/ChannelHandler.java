package com.soldanor.net.selector;

import com.soldanor.io.request.ChannelException;
import com.soldanor.io.request.ConnectionPhase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection as its selector loop sees it: the attachment of its selection key. The thread
 * that serves the connection reads and writes through blocking streams; when the non-blocking
 * channel has nothing to give or take, the stream waits until the loop finds the channel
 * ready. The loop closes the connection when it stays without traffic for its idle timeout,
 * or when its key breaks.
 */
public abstract class ChannelHandler {

    private static final AtomicLong ids = new AtomicLong();

    protected final SocketChannel channel;
    private final long id = ids.incrementAndGet();
    private final long idleTimeout;
    private volatile long lastActivity = System.currentTimeMillis();
    private volatile SelectionKey key;
    private volatile KeyInfo keyInfo;
    private volatile Exception closeReason;
    private volatile boolean closing;
    private volatile boolean closed;
    /** Operations found ready by the loop and not yet taken by the serving thread. */
    private int readyOps;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (true) {
                int n;
                try {
                    n = readAvailable(b, off, len);
                } catch (IOException e) {
                    if (closing) {
                        throw e;
                    }
                    // the client closed the connection, or it broke: the end of the stream
                    return -1;
                }
                if (n != 0) {
                    if (n > 0) {
                        touch();
                    }
                    return n;
                }
                awaitReady(SelectionKey.OP_READ, 0);
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer src = ByteBuffer.wrap(b, off, len);
            while (!writeAvailable(src)) {
                awaitReady(SelectionKey.OP_WRITE, 0);
            }
            touch();
        }
    };

    /**
     * @param idleTimeout milliseconds without traffic after which the loop closes the
     *        connection; 0 for never
     */
    protected ChannelHandler(SocketChannel channel, long idleTimeout) {
        this.channel = channel;
        this.idleTimeout = idleTimeout;
    }

    /**
     * Reads what the connection has without waiting; a failure (unless the connection is
     * being closed) ends the stream as the client's closing does.
     * @return the number of bytes read, 0 if none has come yet, -1 at the end of the stream
     */
    protected abstract int readAvailable(byte[] b, int off, int len) throws IOException;

    /**
     * Writes what the channel takes without waiting; bytes of src it cannot write now may be
     * kept for the next call.
     * @return true when src and all bytes kept before are written
     */
    protected abstract boolean writeAvailable(ByteBuffer src) throws IOException;

    /** Closes the channel; graceful when the connection ends normally. */
    protected abstract void closeChannel(boolean graceful) throws IOException;

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public long getId() {
        return id;
    }

    public Socket getSocket() {
        return channel.socket();
    }

    /** Notes traffic on the connection. */
    protected void touch() {
        lastActivity = System.currentTimeMillis();
    }

    public boolean isIdle(long now) {
        return idleTimeout > 0 && now - lastActivity >= idleTimeout;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    /** Notes why the connection is ending, and stops any wait for its channel. */
    public synchronized void setCloseReason(Exception reason) {
        if (closeReason == null) {
            closeReason = reason;
        }
        notifyAll();
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public void bindKey(SelectionKey key) {
        this.key = key;
    }

    /** Registers the channel, in non-blocking mode, with the selector; false once closed. */
    public boolean register(Selector selector, int ops) throws ClosedChannelException {
        if (closing) {
            return false;
        }
        try {
            channel.configureBlocking(false);
        } catch (ClosedChannelException e) {
            throw e;
        } catch (IOException e) {
            throw (ClosedChannelException) new ClosedChannelException().initCause(e);
        }
        key = channel.register(selector, ops, this);
        return true;
    }

    /** Called by the loop when the key of this connection is selected. */
    public void ready(SelectionKey selected) {
        int ops;
        try {
            ops = selected.readyOps();
            selected.interestOps(0);
        } catch (CancelledKeyException e) {
            ops = 0;
        }
        touch();
        synchronized (this) {
            readyOps |= ops;
            notifyAll();
        }
    }

    /**
     * Waits until the loop finds the channel ready for the given operation.
     * @param deadline time after which the wait fails, 0 for none
     * @throws ChannelException if the connection is closed meanwhile
     */
    protected void awaitReady(int ops, long deadline) throws IOException {
        SelectionKey current = key;
        synchronized (this) {
            readyOps &= ~ops;
            if (closing || closeReason != null) {
                throw closedException();
            }
        }
        try {
            current.interestOps(ops);
        } catch (CancelledKeyException e) {
            throw closedException();
        }
        current.selector().wakeup();
        synchronized (this) {
            while ((readyOps & ops) == 0) {
                if (closing || closeReason != null) {
                    throw closedException();
                }
                long wait = 0;
                if (deadline != 0) {
                    wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw new SocketTimeoutException("no traffic before the deadline");
                    }
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ChannelException("interrupted");
                }
            }
            readyOps &= ~ops;
        }
    }

    private ChannelException closedException() {
        KeyInfo info = keyInfo;
        ConnectionPhase phase = info != null ? info.getPhase().create() : ConnectionPhase.FAILURE.create();
        String reason = closeReason != null ? closeReason.getMessage()
                : info != null ? "idle while waiting to " + info : "closed";
        return new ChannelException("connection " + id + " " + reason, phase);
    }

    /**
     * Ends the connection, once: stops any wait for its channel, then closes the channel.
     * @param cause why, or null
     * @param graceful whether the connection ends normally (e.g. TLS says goodbye first)
     */
    public void close(Exception cause, boolean graceful) {
        synchronized (this) {
            if (closing) {
                return;
            }
            closing = true;
            if (cause != null && closeReason == null) {
                closeReason = cause;
            }
            notifyAll();
        }
        try {
            closeChannel(graceful);
        } catch (IOException | RuntimeException e) {
            // the channel is closed below anyway
        } finally {
            SelectionKey current = key;
            if (current != null) {
                current.cancel();
            }
            try {
                channel.close();
            } catch (IOException e) {
                // nothing more to do
            }
            closed = true;
        }
    }

    @Override
    public String toString() {
        return "connection " + id + " " + channel.socket().getRemoteSocketAddress();
    }
}
