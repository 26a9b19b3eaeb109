package com.soldanor.init;

/** A node of a tree of loggers: it makes named child nodes and logs info and error lines. */
public abstract class LogNode {

    public abstract LogNode createChild(String name);

    public abstract void logInfo(String message);

    public abstract void logError(String message, Throwable error);

    public abstract boolean isEnabled();
}
