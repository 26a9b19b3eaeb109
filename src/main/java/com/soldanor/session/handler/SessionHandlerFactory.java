package com.soldanor.session.handler;

import com.soldanor.buffer2.StreamState;
import com.soldanor.client.SessionParams;
import com.soldanor.d.session.SessionHandler;
import com.soldanor.session.bind.BufferedSink;

/** Makes the handler that writes a session's messages on a stream connection. */
public interface SessionHandlerFactory {
    SessionHandler create(SessionParams params, boolean enabled, BufferedSink sink, StreamState state);
}
