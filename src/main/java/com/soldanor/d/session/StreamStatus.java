package com.soldanor.d.session;

/** The state of a session handler's stream. */
public interface StreamStatus {
    boolean isStreaming();
}
