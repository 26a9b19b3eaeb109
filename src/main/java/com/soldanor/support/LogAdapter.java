package com.soldanor.support;

import com.soldanor.connection.Logger;

/** Lends a listener's logger to a helper that runs beside it (as the keystore watcher). */
public class LogAdapter {

    private final Logger logger;

    public LogAdapter(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }
}
