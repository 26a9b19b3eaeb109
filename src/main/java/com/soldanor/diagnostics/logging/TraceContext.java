/*
 * Ties a logger to one subscription key and log context, so each trace or info line starts with
 * the key and a colon; instances come only from TraceFactory.create.
 */
package com.soldanor.diagnostics.logging;

import com.soldanor.init.Logger;

/** The trace of one subscription: its lines are headed by its key. */
public class TraceContext {

    private final Logger logger;
    private final String key;
    private final LogContext context;

    TraceContext(Logger logger, String key, LogContext context) {
        this.logger = logger;
        this.key = key;
        this.context = context;
    }

    public static TraceFactory newFactory(String name) {
        return new TraceFactory(name);
    }

    /**
     * Lets callers skip building trace text when trace level is off.
     */
    public boolean isActive() {
        return logger.isTraceEnabled();
    }

    public void trace(String message) {
        // For example, key "s1" and message "ready" give the line "s1: ready".
        logger.trace(key + ": " + message);
    }

    public void info(String message) {
        logger.info(key + ": " + message);
    }

    public LogContext getLogContext() {
        return context;
    }
}
