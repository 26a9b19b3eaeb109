package com.soldanor.io.request;

import com.soldanor.values.ConnectionStats;

import java.io.IOException;

/** Stops a listener, and tells the load it accepts connections under. */
public class AcceptorControl {

    private final ServerAcceptor acceptor;

    public AcceptorControl(ServerAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    /** Closes the listener's server socket and selector, which ends its accepting thread. */
    public void shutdown() {
        try {
            if (ServerAcceptor.getServerChannel(acceptor) != null) {
                ServerAcceptor.getServerChannel(acceptor).close();
            }
            if (ServerAcceptor.getSelector(acceptor) != null) {
                ServerAcceptor.getSelector(acceptor).getSelector().close();
            }
        } catch (IOException e) {
            acceptor.log.warn("Closing " + ServerAcceptor.getAcceptorName(acceptor), e);
        }
    }

    /** Number of client connections open on the server. */
    public long getLoad() {
        return ConnectionStats.INSTANCE.getOpen();
    }
}
