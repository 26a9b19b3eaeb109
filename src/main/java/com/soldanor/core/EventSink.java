package com.soldanor.core;

import com.soldanor.dispatch.Snapshot;

/** Where a session's item events go on their way to the client. */
public interface EventSink {

    /** Adds an event; {@code urgent} asks for it to be sent without waiting for more. */
    void push(Snapshot event, boolean urgent);

    void flush(boolean urgent);
}
