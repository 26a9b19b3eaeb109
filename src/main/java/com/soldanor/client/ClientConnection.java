package com.soldanor.client;

import com.soldanor.p.text.MessageWriter;

import java.util.Map;

/** The request of a client for a new stream connection to its existing session (a bind or rebind). */
public class ClientConnection extends ClientStream {

    public static final String SESSION = "session";
    /** The position in the session's stream the client has received up to (for recovery), if given. */
    public static final String RECOVER_FROM = "recover_from";

    private final MessageWriter output = new MessageWriter();

    public ClientConnection(Map<String, String> params) {
        super(params);
    }

    public String getSessionId() {
        return params.get(SESSION);
    }

    /** The data prepared for this connection before it was bound. */
    public MessageWriter getOutput() {
        return output;
    }

    @Override
    public boolean isStart() {
        return false;
    }

    @Override
    public long getOffset() {
        Long from = longParam(RECOVER_FROM);
        return from == null ? -1 : from;
    }
}
