/*
 * Serves one TLS connection. start registers it with the selector pool. run, which
 * ConnectionStarter.startSecure puts on the connection pool, drives the handshake until TlsChannel
 * reports it finished, waiting between steps for the readiness the handshake asks for, and then
 * hands the connection to ConnectionStarter.serve. The ChannelHandler hooks pass reads, writes and
 * closes straight to the TlsChannel.
 */
package com.soldanor.io.request.tls;

import com.soldanor.connection.Logger;
import com.soldanor.io.request.Context;
import com.soldanor.io.socket.ConnectionStarter;
import com.soldanor.net.io.selector.NioSelectorPool;
import com.soldanor.net.selector.ChannelHandler;
import com.soldanor.net.socket.RemoteEndpoint;
import com.soldanor.values.ConnectionStats;
import com.soldanor.values.core.ChannelSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * Serves a TLS connection on a worker thread: the handshake (within the listener's handshake
 * timeout), then the requests, through its {@link TlsChannel} on the non-blocking channel
 * watched by the selector pool.
 */
public class TlsConnection extends ChannelHandler implements Runnable {

    private final TlsChannel tls;
    private final ChannelSettings settings;
    private final RemoteEndpoint header;
    private final Context context;
    private final Logger log;
    private final ConnectionStats.Figures figures;

    public TlsConnection(TlsChannel tls, ChannelSettings settings, RemoteEndpoint header, Context context,
            Logger log, ConnectionStats.Figures figures) {
        super(tls.channel(), context.idleTimeout);
        this.tls = tls;
        this.settings = settings;
        this.header = header;
        this.context = context;
        this.log = log;
        this.figures = figures;
    }

    /** Has the selector pool watch the connection. */
    public void start() throws IOException {
        NioSelectorPool.getInstance().register(this);
    }

    @Override
    public void run() {
        try {
            // The deadline is absolute: a 10000 ms limit started at time T gives T + 10000; when
            // the listener sets no limit it is passed as 0.
            long deadline = tls.handshakeTimeout > 0 ? System.currentTimeMillis() + tls.handshakeTimeout : 0;
            while (!tls.handshake()) {
                // Waits for writability only when the handshake asks for OP_WRITE; any other
                // interest waits for readability.
                awaitReady(tls.handshakeInterest() == SelectionKey.OP_WRITE ? SelectionKey.OP_WRITE : SelectionKey.OP_READ,
                        deadline);
            }
            touch();
        } catch (IOException | RuntimeException e) {
            log.info("TLS handshake failed: " + e);
            ConnectionStarter.end(this, false, log);
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("TLS " + tls.describe() + " from " + settings + " (" + figures + ")");
        }
        ConnectionStarter.serve(this, context, header, log);
    }

    @Override
    protected int readAvailable(byte[] b, int off, int len) throws IOException {
        return tls.read(b, off, len);
    }

    @Override
    protected boolean writeAvailable(ByteBuffer src) throws IOException {
        return tls.write(src);
    }

    @Override
    protected void closeChannel(boolean graceful) throws IOException {
        // A graceful close sends the TLS goodbye first; failing to send it does not stop the
        // close.
        tls.close(graceful);
    }
}
