package com.soldanor.connection;

import com.soldanor.init.LogLevel;

import java.util.function.Supplier;

/**
 * The logger of one connection or listener: each line it writes starts with the header that
 * its writer fills in (client address, listener label, ...). Loggers are made by a
 * {@link LoggerFactory}, which names the category they write to.
 */
public abstract class Logger {

    final LoggerFactory owner;

    Logger(LoggerFactory owner) {
        this.owner = owner;
    }

    public static LoggerFactory getFactory(String name) {
        return new LoggerFactory(name);
    }

    public static LoggerFactory getLogger(String name) {
        return getFactory(name);
    }

    public static LoggerFactory create(String name) {
        return getFactory(name);
    }

    /** The header that starts each line of this logger. */
    abstract String header();

    void write(LogLevel level, String message, Throwable error) {
        if (owner.isEnabled(level)) {
            owner.target.log(level, "[" + header() + "] " + message, error);
        }
    }

    public boolean isDebugEnabled() {
        return owner.isEnabled(LogLevel.DEBUG);
    }

    public boolean isInfoEnabled() {
        return owner.isEnabled(LogLevel.INFO);
    }

    public void trace(String message) {
        write(LogLevel.TRACE, message, null);
    }

    /** Writes a line at INFO level. */
    public void log(String message) {
        info(message);
    }

    public void debug(String message) {
        write(LogLevel.DEBUG, message, null);
    }

    public void debug(String message, Throwable error) {
        write(LogLevel.DEBUG, message, error);
    }

    public void info(String message) {
        write(LogLevel.INFO, message, null);
    }

    /** A line about a rare but harmless event. */
    public void notice(String message) {
        write(LogLevel.INFO, message, null);
    }

    public void warn(String message) {
        write(LogLevel.WARN, message, null);
    }

    public void warn(String message, Throwable error) {
        write(LogLevel.WARN, message, error);
    }

    public void error(String message) {
        write(LogLevel.ERROR, message, null);
    }

    public void error(String message, Throwable error) {
        write(LogLevel.ERROR, message, error);
    }

    /** An error that breaks the connection's setup. */
    public void severe(String message, Throwable error) {
        write(LogLevel.ERROR, message, error);
    }

    /** Logs the message followed by the detail, which is only computed when the level is on. */
    public void log(LogLevel level, String message, Supplier<String> detail) {
        if (owner.isEnabled(level)) {
            write(level, message + detail.get(), null);
        }
    }
}
