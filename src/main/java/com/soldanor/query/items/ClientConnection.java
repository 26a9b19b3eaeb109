package com.soldanor.query.items;

import java.net.InetSocketAddress;

import com.soldanor.values.Snapshot;

/**
 * What a request tells of the connection it came on: the client, the listener, and the
 * raw parameters and cookies sent.
 */
public final class ClientConnection {

    private final InetSocketAddress client;
    private final String listener;
    private final Snapshot parameters;
    private final Snapshot cookies;

    public ClientConnection(InetSocketAddress client, String listener, Snapshot parameters, Snapshot cookies) {
        this.client = client;
        this.listener = listener;
        this.parameters = parameters;
        this.cookies = cookies;
    }

    /** The client address and the listener, for logs. */
    public String describe() {
        return (client == null ? "?" : client.getAddress().getHostAddress() + ":" + client.getPort())
                + " on " + listener;
    }

    /** The client address, or null when unknown. */
    public InetSocketAddress getClient() {
        return client;
    }

    /** The name of the listener the request came on. */
    public String getListener() {
        return listener;
    }

    /** The query string of the request, not decoded. */
    public Snapshot getParameters() {
        return parameters;
    }

    /** The Cookie header of the request, or null. */
    public Snapshot getCookies() {
        return cookies;
    }
}
