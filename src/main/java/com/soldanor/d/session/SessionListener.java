package com.soldanor.d.session;

import com.soldanor.api.ConnectionState;
import com.soldanor.buffer2.SessionEngine;

/**
 * Receives the state changes of a session that its client must be told of.
 */
public interface SessionListener {
    void onConnect(ConnectionState state, String reason);

    void onRecoveryChange(boolean shouldRetry);

    void onMessage(SessionEngine engine);

    boolean canRetry(ConnectionState state, String status);
}
