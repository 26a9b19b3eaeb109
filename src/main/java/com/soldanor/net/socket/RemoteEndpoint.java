/*
 * Holds an address and a port, set once by the constructor and only read afterwards, so an
 * instance never changes once built.
 */
package com.soldanor.net.socket;

import java.net.InetAddress;

/** The client address and port that a PROXY-protocol header names. */
public final class RemoteEndpoint {

    private final InetAddress sourceAddress;
    private final int sourcePort;

    /**
     * Neither value is checked here: a null address or a port outside 0 to 65535 is stored as
     * given.
     */
    public RemoteEndpoint(InetAddress sourceAddress, int sourcePort) {
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }
}
