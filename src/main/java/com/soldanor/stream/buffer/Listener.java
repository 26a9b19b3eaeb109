package com.soldanor.stream.buffer;

/** What a session's stream reports to: its handler of stream events. */
public interface Listener {
    Object getHandler();

    String getSessionId();

    boolean isActive();
}
