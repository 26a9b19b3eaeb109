package com.soldanor.session.bind;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.buffer2.StreamState;
import com.soldanor.d.session.SessionHandler;
import com.soldanor.d.session.StreamStatus;

/**
 * Writes a session's messages on its stream connection as text lines: a line is its fields
 * separated by commas.
 */
public class StreamHandler implements SessionHandler {

    /** The first field of the end notice line (a name of the session layer's own). */
    public static final String END = "end";

    private final BufferedSink sink;
    private final StreamState state;
    private volatile boolean streaming = true;
    private Object listener;

    public StreamHandler(BufferedSink sink, StreamState state) {
        this.sink = sink;
        this.state = state;
    }

    /** Writes one line of the given fields. */
    public static void writeLine(BufferedSink sink, Object... fields) {
        StringBuilder line = new StringBuilder();
        for (Object field : fields) {
            line.append(line.length() == 0 ? "" : ",").append(field);
        }
        sink.appendText(line.append("\r\n").toString());
    }

    @Override
    public void setListener(Object listener) {
        this.listener = listener;
    }

    @Override
    public StreamStatus getStatus() {
        return () -> streaming && !sink.isClosed();
    }

    @Override
    public StreamState getSubscriptions() {
        return state;
    }

    @Override
    public void disconnect() {
        streaming = false;
    }

    @Override
    public void sendMessage(SessionEngine message, long position) {
        if (position >= 0) {
            writeLine(sink, END, message.status.code, message.status.message, position);
        } else {
            writeLine(sink, END, message.status.code, message.status.message);
        }
    }
}
