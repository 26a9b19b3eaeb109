package com.soldanor.d.session;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.buffer2.StreamState;
import com.soldanor.query.QueryException;

/** Writes the messages of one session on its current stream connection. */
public interface SessionHandler {

    void setListener(Object listener);

    StreamStatus getStatus();

    StreamState getSubscriptions();

    /** Ends the stream connection. */
    void disconnect() throws QueryException;

    /** Sends the session's end notice; position is where the stream drops data, or -1. */
    void sendMessage(SessionEngine message, long position);
}
