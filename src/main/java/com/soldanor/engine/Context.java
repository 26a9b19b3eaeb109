package com.soldanor.engine;

import com.soldanor.p.text.MessageWriter;

/** Text of a session's stream written elsewhere (e.g. a notice), to be put in the stream. */
public class Context {

    private final MessageWriter buffer;

    public Context(MessageWriter buffer) {
        this.buffer = buffer;
    }

    public MessageWriter getBuffer() {
        return buffer;
    }
}
