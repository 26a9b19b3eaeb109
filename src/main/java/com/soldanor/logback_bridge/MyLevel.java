package com.soldanor.logback_bridge;

import ch.qos.logback.classic.Level;

/** The level of a log event passed on by the bridge. */
public enum MyLevel {
    TRACE, DEBUG, INFO, WARN, ERROR;

    static MyLevel of(Level level) {
        switch (level.toInt()) {
            case Level.ERROR_INT: return ERROR;
            case Level.WARN_INT: return WARN;
            case Level.INFO_INT: return INFO;
            case Level.DEBUG_INT: return DEBUG;
            default: return TRACE;
        }
    }
}
