/*
 * Looks the category logger up once and shares it with every TraceContext it creates.
 */
package com.soldanor.diagnostics.logging;

import com.soldanor.init.Logger;

/** Makes the traces of one category. */
public class TraceFactory {

    private final Logger logger;

    TraceFactory(String name) {
        this.logger = Logger.getLogger(name);
    }

    public TraceContext create(String key, LogContext context) {
        return new TraceContext(logger, key, context);
    }
}
