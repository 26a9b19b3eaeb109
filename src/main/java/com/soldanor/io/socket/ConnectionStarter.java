package com.soldanor.io.socket;

import com.soldanor.connection.Logger;
import com.soldanor.io.request.ConnectionTask;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.tls.TlsConnection;
import com.soldanor.net.selector.ChannelHandler;
import com.soldanor.net.socket.RemoteEndpoint;
import com.soldanor.query.RequestLayer;
import com.soldanor.values.ConnectionStats;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves accepted connections, each on a worker thread: hands the connection's streams to the
 * request layer and closes the connection when the request layer is done with it.
 */
public class ConnectionStarter {

    /** The worker threads of the connections. */
    public static final class WorkerPools {
        /** Where PROXY-protocol headers are read. */
        public final ExecutorService proxyPool = Executors.newCachedThreadPool(named("proxy-header-"));
        /** Where connections are served. */
        public final ExecutorService connectionPool = Executors.newCachedThreadPool(named("connection-"));

        private static ThreadFactory named(String prefix) {
            AtomicInteger count = new AtomicInteger();
            return task -> {
                Thread thread = new Thread(task, prefix + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
        }
    }

    public static final WorkerPools executors = new WorkerPools();

    private final ConnectionTask task;

    public ConnectionStarter(ConnectionTask task) {
        this.task = task;
    }

    /** Starts serving the plain connection. */
    public void start() {
        executors.connectionPool.execute(task);
    }

    /** Starts the handshake and then the serving of the TLS connection. */
    public static void startSecure(RemoteEndpoint header, TlsConnection connection, Logger log) {
        if (log.isDebugEnabled()) {
            log.debug("Starting TLS" + (header == null ? "" : " for " + header.getSourceAddress()));
        }
        executors.connectionPool.execute(connection);
    }

    /**
     * Hands the connection to the request layer and closes it when the request layer returns
     * or fails. The client is the one the PROXY header names, if there was one.
     */
    public static void serve(ChannelHandler connection, Context context, RemoteEndpoint header, Logger log) {
        InetSocketAddress client = header != null
                ? new InetSocketAddress(header.getSourceAddress(), header.getSourcePort())
                : (InetSocketAddress) connection.getSocket().getRemoteSocketAddress();
        boolean graceful = false;
        try {
            log.debug("Serving " + client);
            RequestLayer.serve(connection.getInputStream(), connection.getOutputStream(), context, client);
            graceful = true;
        } catch (IOException e) {
            log.debug("Connection ended: " + e);
        } catch (RuntimeException | Error e) {
            log.error("Request layer failed", e);
        } finally {
            end(connection, graceful, log);
        }
    }

    /** Closes a connection that its serving thread is done with. */
    public static void end(ChannelHandler connection, boolean graceful, Logger log) {
        connection.close(null, graceful);
        ConnectionStats.INSTANCE.closed();
        log.debug("Closed");
    }
}
