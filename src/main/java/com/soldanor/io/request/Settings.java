package com.soldanor.io.request;

/** How a connection's channel is driven. */
public interface Settings {

    /** Whether the channel is in blocking mode. */
    boolean isBlocking();
}
