package com.soldanor.values.session;

import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;

/** A log channel of a pool, opened under the pool's name by {@link TransportBase#setup()}. */
public class Channel {
    private final String category;
    private volatile Logger logger;

    Channel(String category) {
        this.category = category;
    }

    public void open(String name) {
        logger = Logger.getLogger(category + "." + name);
    }

    public void log(LogLevel level, String message, Throwable error) {
        logger.log(level, message, error);
    }
}
