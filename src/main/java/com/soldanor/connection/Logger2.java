package com.soldanor.connection;

import com.soldanor.init.LogLevel;
import com.soldanor.init.Tracer;

import java.net.Socket;

/** A category logger named by three parts, with lines that may name a socket. */
public class Logger2 extends Tracer {

    protected Logger2(String area, String subject, String detail) {
        super(area, subject, detail);
    }

    public static Logger2 create(String area, String subject, String detail) {
        return new Logger2(area, subject, detail);
    }

    /** Logs the message followed by the detail, if the level is on. */
    public static void logIfEnabled(Logger2 logger, LogLevel level, String message, String detail) {
        if (logger.isEnabled(level)) {
            logger.log(level, message + detail);
        }
    }

    /** Logs the message followed by the remote address of the socket, if any. */
    public static void log(Logger2 logger, LogLevel level, String message, Socket socket) {
        if (logger.isEnabled(level)) {
            logger.log(level, socket == null ? message : message + " " + socket.getRemoteSocketAddress());
        }
    }

    /** Whether the lines of this category (logged at debug level) are on. */
    public boolean isEnabled() {
        return isDebugEnabled();
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public void log(String message) {
        debug(message);
    }

    public void logError(String message, Throwable error) {
        error(message, error);
    }
}
