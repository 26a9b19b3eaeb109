package com.soldanor.connection;

import java.net.InetAddress;

/**
 * Builds the header of a connection's log lines: listener label, client address and, for a
 * connection that came through a proxy, the client address the proxy named.
 */
public class HeaderBuilder {

    private String label;
    private String client;
    private String endpoint;
    private String description;

    public void setClientAddress(InetAddress address, int port) {
        client = address == null ? null : address.getHostAddress() + ":" + port;
        description = null;
    }

    /** The endpoint the connection stands for, as a PROXY header named it. */
    public void setServerEndpoint(InetAddress address, int port) {
        endpoint = address == null ? null : address.getHostAddress() + ":" + port;
        description = null;
    }

    public void setContextLabel(String label) {
        this.label = label;
        description = null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        if (description != null) {
            return description;
        }
        StringBuilder text = new StringBuilder();
        if (label != null) {
            text.append(label);
        }
        String shown = endpoint != null ? endpoint : client;
        if (shown != null) {
            text.append(text.length() == 0 ? "" : " ").append(shown);
        }
        if (endpoint != null && client != null) {
            text.append(" via ").append(client);
        }
        return text.toString();
    }
}
