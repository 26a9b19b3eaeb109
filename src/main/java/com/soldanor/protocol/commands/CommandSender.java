/*
 * Passes each line unchanged to the session through one sendLine call, and sendPlain does the same
 * as send.
 */
package com.soldanor.protocol.commands;

import com.soldanor.protocol.Session;

/**
 * Writes notice lines of the stream protocol to a client session.
 */
public class CommandSender {
    /**
     * The CONN and MSG prefixes carry their comma, while STATUS, FAIL and ERROR do not.
     */
    protected final String connectPrefix = "CONN,";
    protected final String messagePrefix = "MSG,";
    protected final String statusPrefix = "STATUS";
    protected final String failurePrefix = "FAIL";
    protected final String errorPrefix = "ERROR";

    private final Session session;

    public CommandSender(Session session) {
        this.session = session;
    }

    protected void send(String line) {
        this.session.sendLine(line);
    }

    protected void sendPlain(String line) {
        send(line);
    }
}
