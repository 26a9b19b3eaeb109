package com.soldanor.init;

/** Levels of the server's log. */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
