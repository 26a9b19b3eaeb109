package com.soldanor.diagnostics.logging;

import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;

/** Writes lines about requests, headed by their context. */
public class MessageLogger {

    private final Logger root;

    MessageLogger(String name) {
        this.root = Logger.getLogger(name);
    }

    public void log(LogLevel level, String message, LogContext context) {
        root.log(level, "[" + context.key + "] " + message);
    }

    /** The logger for lines with no context. */
    public Logger root() {
        return root;
    }
}
