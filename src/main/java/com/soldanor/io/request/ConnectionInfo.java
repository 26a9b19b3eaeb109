package com.soldanor.io.request;

import com.soldanor.values.Snapshot;

/** The client end of a connection: its address, port and the text of its request. */
public class ConnectionInfo {

    private final String address;
    private final int port;
    private final Snapshot snapshot;

    public ConnectionInfo(String address, int port, Snapshot snapshot) {
        this.address = address;
        this.port = port;
        this.snapshot = snapshot;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }
}
