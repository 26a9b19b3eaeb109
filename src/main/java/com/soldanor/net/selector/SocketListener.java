package com.soldanor.net.selector;

/** Told of the connections that a selector loop closes. */
public interface SocketListener {

    void onClose(long handlerId);
}
