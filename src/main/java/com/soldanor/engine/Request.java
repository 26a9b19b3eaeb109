package com.soldanor.engine;

import com.soldanor.p.text.MessageWriter;

/** A request line already written, to be put in a session's stream. */
public class Request {

    private final MessageWriter buffer;

    public Request(MessageWriter buffer) {
        this.buffer = buffer;
    }

    public MessageWriter getBuffer() {
        return buffer;
    }
}
