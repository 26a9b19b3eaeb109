package com.soldanor.init;

/** Builds the text of an address from its host, port and process id. */
public final class AddressFactory {

    private AddressFactory() {
    }

    /** host:port, followed by :pid when a pid is given. */
    public static String create(String host, String port, String pid) {
        return host + ":" + port + (pid == null ? "" : ":" + pid);
    }

    /** As {@link #create}, with the host in brackets (the form of an IPv6 literal). */
    public static String createAlternate(String host, String port, String pid) {
        return create("[" + host + "]", port, pid);
    }

    /** The host alone. */
    public static String createSimple(String host) {
        return host;
    }
}
