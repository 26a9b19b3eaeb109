package com.soldanor.io.request;

/** The state of one client connection: the listener it came on and whether it is still open. */
public class ConnectionState {

    public final Context listener;
    private volatile boolean open = true;

    public ConnectionState(Context listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }
}
