package com.soldanor.net.socket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client addresses and host names the operator has blocked (or all clients): a connection
 * from one of them is closed before it is served ({@link #refuses}).
 */
public class ConnectionsController {

    private static final ConnectionsController instance = new ConnectionsController();

    private final Set<String> ips = ConcurrentHashMap.newKeySet();
    private final Set<String> hostnames = ConcurrentHashMap.newKeySet();
    private volatile boolean all;

    public static ConnectionsController getInstance() {
        return instance;
    }

    /** Blocks (true) or unblocks every client. */
    public void blockAll(boolean value) {
        all = value;
    }

    /** Blocks an address; false if it was blocked already. */
    public boolean disableIP(String ip) {
        return ips.add(ip);
    }

    /** Unblocks an address; false if it was not blocked. */
    public boolean enableIP(String ip) {
        return ips.remove(ip);
    }

    public boolean disableHostname(String hostname) {
        return hostnames.add(hostname.toLowerCase());
    }

    public boolean enableHostname(String hostname) {
        return hostnames.remove(hostname.toLowerCase());
    }

    public List<String> getDisabledIPs() {
        return new ArrayList<>(ips);
    }

    public List<String> getDisabledHostnames() {
        return new ArrayList<>(hostnames);
    }

    /** Whether a client at that address is blocked, by its address or its host name. */
    public boolean refuses(InetSocketAddress client) {
        if (all) {
            return true;
        }
        if (client == null || client.getAddress() == null) {
            return false;
        }
        if (ips.contains(client.getAddress().getHostAddress())) {
            return true;
        }
        return !hostnames.isEmpty() && hostnames.contains(client.getAddress().getHostName().toLowerCase());
    }
}
