package com.soldanor.values.pool;

/** The stage of the server's work a thread pool serves; the Load bean groups its gauges by it. */
public enum Stage {
    ACCEPT, SERVER, SNAPSHOT, EVENTS, PUMP, SSL, MPN_EXECUTOR, MPN_TAKEOVER, MPN_NOTIFIER, OTHER
}
