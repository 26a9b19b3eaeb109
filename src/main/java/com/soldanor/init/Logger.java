package com.soldanor.init;

import org.slf4j.LoggerFactory;

/** A named logger of the server; it writes through logback. */
public class Logger {

    /** The name that a blank logger name stands for. */
    static final String DEFAULT_NAME = "com.soldanor";

    protected final org.slf4j.Logger target;

    protected Logger(String name) {
        this.target = LoggerFactory.getLogger(name == null || name.isEmpty() ? DEFAULT_NAME : name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /** The category logger named by three parts (see {@link Tracer}). */
    public static Logger getLogger(String area, String subject, String detail) {
        return Tracer.create(area, subject, detail);
    }

    public String getName() {
        return target.getName();
    }

    public boolean isTraceEnabled() {
        return target.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return target.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return target.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return target.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return target.isErrorEnabled();
    }

    public boolean isEnabled(LogLevel level) {
        switch (level) {
            case TRACE: return target.isTraceEnabled();
            case DEBUG: return target.isDebugEnabled();
            case INFO: return target.isInfoEnabled();
            case WARN: return target.isWarnEnabled();
            default: return target.isErrorEnabled();
        }
    }

    public void log(LogLevel level, String message) {
        log(level, message, null);
    }

    public void log(LogLevel level, String message, Throwable error) {
        switch (level) {
            case TRACE: target.trace(message, error); break;
            case DEBUG: target.debug(message, error); break;
            case INFO: target.info(message, error); break;
            case WARN: target.warn(message, error); break;
            default: target.error(message, error); break;
        }
    }

    public void trace(String message) {
        target.trace(message);
    }

    public void debug(String message) {
        target.debug(message);
    }

    public void info(String message) {
        target.info(message);
    }

    public void warn(String message) {
        target.warn(message);
    }

    public void warn(String message, Throwable error) {
        target.warn(message, error);
    }

    public void error(String message) {
        target.error(message);
    }

    public void error(String message, Throwable error) {
        target.error(message, error);
    }

    /** An error that stops the part that reports it. */
    public void fatal(String message) {
        target.error(message);
    }

    public void critical(String message, Throwable error) {
        target.error(message, error);
    }

    public boolean isFatalEnabled() {
        return target.isErrorEnabled();
    }

    public void trace(String message, Throwable error) {
        target.trace(message, error);
    }

    public void debug(String message, Throwable error) {
        target.debug(message, error);
    }

    public void info(String message, Throwable error) {
        target.info(message, error);
    }

    public void fatal(String message, Throwable error) {
        target.error(message, error);
    }

    /** The message with {} placeholders filled from args, as slf4j formats it. */
    public void trace(String message, Object[] args) {
        target.trace(message, args);
    }

    public void debug(String message, Object[] args) {
        target.debug(message, args);
    }

    public void info(String message, Object[] args) {
        target.info(message, args);
    }

    public void warn(String message, Object[] args) {
        target.warn(message, args);
    }

    public void error(String message, Object[] args) {
        target.error(message, args);
    }

    public void fatal(String message, Object[] args) {
        target.error(message, args);
    }

    /** Logs the message with the error's text only, without its stack trace. */
    public void softError(String message, Throwable error) {
        target.error(message + ": " + error);
    }

    public void softWarn(String message, Throwable error) {
        target.warn(message + ": " + error);
    }

    public void softInfo(String message, Throwable error) {
        target.info(message + ": " + error);
    }
}
