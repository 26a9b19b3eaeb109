package com.soldanor.diagnostics.logging;

/** The context a log line about a request is written in: the key it is about. */
public class LogContext {

    public final String key;

    public LogContext(String key) {
        this.key = key;
    }

    public static MessageLogger newLogger(String name) {
        return new MessageLogger(name);
    }
}
