package com.soldanor.core;

import com.soldanor.p.text.MessageWriter;

/** Text written elsewhere, to be put among a peer's command lines. */
public class Context {

    private final MessageWriter writer;

    public Context(MessageWriter writer) {
        this.writer = writer;
    }

    public MessageWriter getWriter() {
        return writer;
    }
}
