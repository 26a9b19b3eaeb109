/*
 * Runs one accepted channel of a PROXY-protocol listener on a pool thread, handing it with its
 * logger to ServerAcceptor.acceptFor for the acceptor that took it.
 */
package com.soldanor.io.request;

import com.soldanor.connection.Logger;
import com.soldanor.io.socket.AcceptException;
import com.soldanor.values.ConnectionStats;

import java.nio.channels.SocketChannel;

/** Reads the PROXY-protocol header of an accepted connection and starts it, away from the accepting thread. */
class ProxyHandshakeTask implements Runnable {

    private final ServerAcceptor acceptor;
    private final ConnectionStats.Figures figures;
    private final String name;
    private final SocketChannel channel;
    private final Logger log;

    ProxyHandshakeTask(ServerAcceptor acceptor, ConnectionStats.Figures figures, String name, SocketChannel channel, Logger log) {
        this.acceptor = acceptor;
        this.figures = figures;
        this.name = name;
        this.channel = channel;
        this.log = log;
    }

    @Override
    public void run() {
        // The message, with the connection's figures, is only built when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("Reading the PROXY header " + name + " (" + figures + ")");
        }
        try {
            ServerAcceptor.acceptFor(acceptor, channel, log);
        } catch (AcceptException e) {
            log.error("Connection not started", e);
        }
    }
}
