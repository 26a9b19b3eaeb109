package com.soldanor.init;

/** Progress and errors of a connection attempt to a remote service. */
public interface ConnectionListener {

    void info(String message);

    void warn(String message);

    void error(String message);

    void fatal(String message);
}
