package com.soldanor.core;

import com.soldanor.p.text.MessageWriter;

/** A request already written as protocol text, to be passed on as it is. */
public class Request {

    private final MessageWriter body;

    public Request(MessageWriter body) {
        this.body = body;
    }

    public MessageWriter getBody() {
        return body;
    }
}
