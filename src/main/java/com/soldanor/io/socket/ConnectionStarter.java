package com.soldanor.io.socket;

import com.soldanor.connection.Logger;
import com.soldanor.io.request.ConnectionTask;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.tls.TlsConnection;
import com.soldanor.net.selector.ChannelHandler;
import com.soldanor.net.socket.ConnectionsController;
import com.soldanor.net.socket.RemoteEndpoint;
import com.soldanor.query.RequestLayer;
import com.soldanor.values.ConnectionStats;
import com.soldanor.values.pool.PoolExecutor;
import com.soldanor.values.pool.Stage;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Serves accepted connections, each on a worker thread: hands the connection's streams to the
 * request layer and closes the connection when the request layer is done with it.
 */
public class ConnectionStarter {

    /** The worker threads of the connections. */
    public static final class WorkerPools {
        /** Where PROXY-protocol headers are read. */
        public final PoolExecutor proxyPool = new PoolExecutor("proxy-header", Stage.ACCEPT, Integer.MAX_VALUE, false);
        /** Where connections are served. */
        public final PoolExecutor connectionPool = new PoolExecutor("connection", Stage.SERVER, Integer.MAX_VALUE, false);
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
            if (ConnectionsController.getInstance().refuses(client)) {
                log.info("Refused blocked client " + client);
                return;
            }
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
