package com.soldanor.io.request;

import com.soldanor.connection.Labelled;

import java.io.File;
import java.util.Map;

/**
 * The settings of one listener (a server socket): where it listens, whether it speaks TLS and
 * with which keystore, whether its clients come through a proxy that sends a PROXY-protocol
 * header. Built by the server start from its configuration.
 */
public class Context implements Labelled {

    /** Where the TLS keys of a listener come from. */
    public static class KeystoreSource {
        /** The JVM's own key material (the javax.net.ssl system properties). */
        public boolean system;
        /** A keystore file outside the server's folder. */
        public boolean external;
        /** A keystore file inside the server's folder. */
        public boolean embedded;
    }

    public String name;
    /** Name of the listener in log lines and for the request layer. */
    public String label;
    /** The address to listen on; null for all addresses. */
    public String host;
    public int port;
    public int acceptBacklog;
    /** Accepting threads besides the listener's own; none is started, and a PROXY-protocol listener keeps 0. */
    public int acceptThreads;

    /** Milliseconds without traffic after which a connection is closed; 0 for never. */
    public long idleTimeout;

    public boolean secure;
    /** The keystore file (PKCS12 or JKS) of a TLS listener. */
    public File keystore;
    public String keystorePassword;
    public KeystoreSource keystoreSource = new KeystoreSource();
    /** The name of the security provider that makes the TLS engines ("Conscrypt"), or null for the JDK's. */
    public String provider;
    /** TLS protocols and cipher suites to enable; null for the engine's defaults. */
    public String[] protocols;
    public String[] cipherSuites;
    /** Switches of the engines' SSLParameters by name (as "useCipherSuitesOrder"), or null. */
    public Map<String, Boolean> tlsOptions;
    public boolean needClientAuth;
    public boolean wantClientAuth;
    /** Milliseconds allowed for a TLS handshake; 0 for no limit. */
    public int handshakeTimeout;
    /** Whether the TLS engine is told the client address, so that sessions can be resumed per client. */
    public boolean trackClientAddress;

    /** Whether each connection starts with a PROXY-protocol header. */
    public boolean proxyProtocol;
    /** Milliseconds allowed to read the PROXY-protocol header; more than 0. */
    public long proxyTimeout;

    /**
     * For the session layer: the kind of stream request (code), the milliseconds between the
     * sync checks of its stream (timeout) and the most milliseconds its data may wait (delay).
     */
    public int code;
    public long timeout;
    public long delay;

    public boolean hasProvider() {
        return provider != null;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /** Switches of the packed code; none is set. */
    public static int[] flags() {
        return null;
    }
}
