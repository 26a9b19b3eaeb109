package com.soldanor.io.request;

/**
 * What the request side knows of the connection a request came on; so far the details of
 * its listener.
 */
public class RequestInfo {

    private final Context details;
    private final ConnectionInfo client;
    private final ConnectionState state;

    public RequestInfo(Context details) {
        this(details, null);
    }

    /** A request of the given client; the session layer keeps it as the connection of a stream. */
    public RequestInfo(Context details, ConnectionInfo client) {
        this.details = details;
        this.client = client;
        this.state = new ConnectionState(details);
    }

    public ConnectionInfo getConnectionInfo() {
        return client;
    }

    /** The listener settings, as the session layer names them. */
    public Context getProtocol() {
        return details;
    }

    public ConnectionState getState() {
        return state;
    }

    public com.soldanor.values.ConnectionStats getStats() {
        return com.soldanor.values.ConnectionStats.INSTANCE;
    }

    /** A request's answer is kept in memory until it is sent whole: there is always room, and nothing to push. */
    public boolean canSend(SendCallback callback, PackingHint packing) {
        return state.isOpen();
    }

    public boolean hasRoom(SendContext sender, PackingHint packing) {
        return state.isOpen();
    }

    public void flush() {
    }

    /**
     * Parses the request head in the first length bytes, as the request layer does; the receiver
     * is told done when a whole head was read, else cancel.
     */
    public boolean parse(byte[] bytes, int length, SendCallback receiver, PackingHint packing) {
        try {
            if (com.soldanor.query.RequestLayer.parseHead(bytes, length, details) != null) {
                receiver.done();
                return true;
            }
        } catch (java.io.IOException | com.soldanor.query.ProtocolException e) {
            // a malformed head: cancelled below
        }
        receiver.cancel();
        return false;
    }

    /** The settings of the listener the request came on. */
    public Context getDetails() {
        return details;
    }
}
