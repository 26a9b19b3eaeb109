package com.soldanor.init;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

/**
 * The interval of a monitor log, set by the level of its logger in the logging configuration:
 * TRACE every second, DEBUG every 10 seconds, INFO every minute, ALL at every sample; any other
 * level turns it off. It is read anew on every question, so a changed configuration applies.
 */
public class IntervalSetting {

    private final String name;

    private IntervalSetting(String name) {
        this.name = name == null || name.isEmpty() ? Logger.DEFAULT_NAME : name;
    }

    /** The setting of the logger of that name (a blank name is the server's main logger). */
    public static IntervalSetting parse(String name) {
        return new IntervalSetting(name);
    }

    /** The name of the logger the monitor log writes to. */
    public String getName() {
        return name;
    }

    private int level() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        return context.getLogger(name).getEffectiveLevel().toInt();
    }

    public boolean isSecond() {
        return level() == Level.TRACE_INT;
    }

    public boolean isTenSeconds() {
        return level() == Level.DEBUG_INT;
    }

    public boolean isMinute() {
        return level() == Level.INFO_INT;
    }

    public boolean isImmediate() {
        return level() == Level.ALL_INT;
    }
}
