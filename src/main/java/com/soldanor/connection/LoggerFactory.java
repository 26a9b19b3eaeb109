package com.soldanor.connection;

import com.soldanor.init.LogLevel;
import com.soldanor.io.request.Context;
import com.soldanor.net.socket.RemoteEndpoint;

import java.net.Socket;

/**
 * Makes the connection loggers of one log category, and writes single lines headed by a
 * socket's address.
 */
public class LoggerFactory {

    final com.soldanor.init.Logger target;

    LoggerFactory(String name) {
        this.target = com.soldanor.init.Logger.getLogger(name);
    }

    /** The logger of a connection: its client address, the PROXY header's client, the listener. */
    public Logger forSocket(Socket socket, RemoteEndpoint header, Context context) {
        return new SocketHeaderWriter(this, socket, header, context);
    }

    /** A logger of this category with the header of the given logger. */
    public Logger wrap(Logger logger) {
        return new DelegatingHeaderWriter(this, (HeaderWriter) logger);
    }

    /** The logger of a connection in the given state: that of its listener. */
    public Logger forState(com.soldanor.io.request.ConnectionState state) {
        return getLogger(state.listener);
    }

    /** The logger of a listener. */
    public Logger getLogger(Context context) {
        return new SuffixedHeaderWriter(this, context);
    }

    public boolean isEnabled(LogLevel level) {
        return target.isEnabled(level);
    }

    public void log(LogLevel level, String message, Socket socket, Context context) {
        logException(level, message, null, socket, context);
    }

    public void logMessage(LogLevel level, String message, Socket socket, Context context) {
        logException(level, message, null, socket, context);
    }

    public void logException(LogLevel level, String message, Throwable error, Socket socket, Context context) {
        if (isEnabled(level)) {
            forSocket(socket, null, context).write(level, message, error);
        }
    }

    /** The category's log of error lines with no header (see {@link #log(String)}). */
    public LoggerFactory errorLog() {
        return this;
    }

    /** Writes an ERROR line with no header. */
    public void log(String message) {
        target.log(LogLevel.ERROR, message);
    }
}
