/*
 * Runs one plain connection. run registers it with the shared selector pool and then hands it to
 * ConnectionStarter.serve, or ends it at once if registration fails. The ChannelHandler base then
 * drives it through three hooks: readAvailable takes bytes polled from the MessageReader,
 * writeAvailable feeds outgoing bytes to that same reader in slices, and closeChannel shuts the
 * connection down.
 */
package com.soldanor.io.request;

import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.io.socket.ConnectionStarter;
import com.soldanor.n.h.b.DecodeResult;
import com.soldanor.n.h.b.UpdateBatch;
import com.soldanor.net.io.selector.NioSelectorPool;
import com.soldanor.net.selector.ChannelHandler;
import com.soldanor.net.socket.RemoteEndpoint;
import com.soldanor.values.CloseException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serves a plain (not TLS) connection on a worker thread: reads and writes go through the
 * connection's {@link MessageReader}, on the non-blocking channel watched by the selector pool.
 */
public class ConnectionTask extends ChannelHandler implements Runnable, Settings {

    private static final LoggerFactory loggerFactory = Logger.getFactory("com.soldanor.net.connection");

    /** Largest piece of a write handed to the connection at once. */
    private static final int MAX_WRITE = 65536;

    private final SocketChannelConnection connection;
    private final MessageReader reader;
    private final RemoteEndpoint header;
    private final Context context;
    private final Logger log;

    /**
     * @param header the PROXY-protocol header read from the connection, or null
     * @param logger the connection's logger, or null for one made here
     */
    public ConnectionTask(SocketChannelConnection connection, RemoteEndpoint header, Context context, Logger logger) {
        // The base class watches the connection's channel, with the listener's idle timeout in
        // milliseconds (0 for never).
        super(connection.getChannel(), context.idleTimeout);
        this.connection = connection;
        this.reader = new MessageReader(connection, this);
        this.header = header;
        this.context = context;
        // A given logger is used as it is; otherwise one is made from this socket, the PROXY
        // header and the listener.
        this.log = logger != null ? logger : loggerFactory.forSocket(connection.getSocket(), header, context);
    }

    @Override
    public void run() {
        try {
            NioSelectorPool.getInstance().register(this);
        } catch (IOException e) {
            log.warn("Connection not started", e);
            // A connection the pool cannot watch is still closed through end, as not graceful, so
            // it is counted as closed.
            ConnectionStarter.end(this, false, log);
            return;
        }
        ConnectionStarter.serve(this, context, header, log);
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    protected int readAvailable(byte[] b, int off, int len) throws IOException {
        UpdateBatch batch = reader.pollUpdates(null);
        ByteBuffer buffer = batch.chunk().buffer();
        // Copies at most len bytes: with len 100 and 40 bytes left in the chunk, 40 are copied and
        // 40 is returned.
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        batch.chunk().setInUse(false);
        return n;
    }

    @Override
    protected boolean writeAvailable(ByteBuffer src) throws IOException {
        do {
            // Slices src into arrays of at most MAX_WRITE bytes: 150000 remaining bytes go as
            // 65536, 65536 and 18928.
            byte[] bytes = new byte[Math.min(src.remaining(), MAX_WRITE)];
            src.get(bytes);
            DecodeResult result = reader.feedBytes(bytes, bytes.length);
            // No result means the write did not go through: an error recorded on the connection is
            // thrown, otherwise false reports the write unfinished.
            if (result == null) {
                if (connection.getError() != null) {
                    throw new ChannelException("Write failed", connection.getError());
                }
                return false;
            }
            if (!result.complete) {
                return false;
            }
        } while (src.hasRemaining());
        return true;
    }

    @Override
    protected void closeChannel(boolean graceful) throws IOException {
        try {
            // A graceful close passes no cause, otherwise a new FAILURE value; closeAll runs in
            // every case, even when this close throws.
            connection.closeWithCause(false, graceful ? null : ConnectionPhase.FAILURE.create());
        } catch (CloseException e) {
            throw new IOException(e);
        } finally {
            connection.closeAll();
        }
    }
}
