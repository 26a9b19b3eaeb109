/*
 * Gives Logger2 a type of its own for wire logs: create builds one from an area, subject and
 * detail, and logSocket hands a message and its socket to Logger2's log at the given level.
 */
package com.soldanor.values.connection;

import com.soldanor.connection.Logger2;
import com.soldanor.init.LogLevel;

import java.net.Socket;

/** The category logger of a connection's traffic (wire log); see {@link Logger2}. */
public class SocketLogger extends Logger2 {

    protected SocketLogger(String area, String subject, String detail) {
        super(area, subject, detail);
    }

    public static SocketLogger create(String area, String subject, String detail) {
        return new SocketLogger(area, subject, detail);
    }

    public static void logSocket(SocketLogger logger, LogLevel level, String message, Socket socket) {
        log(logger, level, message, socket);
    }
}
