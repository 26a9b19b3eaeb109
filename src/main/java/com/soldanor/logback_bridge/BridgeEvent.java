package com.soldanor.logback_bridge;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;

/** A log event of the server's logging, as the bridge passes it on. */
public class BridgeEvent {

    private final ILoggingEvent event;

    BridgeEvent(ILoggingEvent event) {
        this.event = event;
    }

    public MyLevel getLevel() {
        return MyLevel.of(event.getLevel());
    }

    /** The message with its arguments filled in. */
    public String getMessage() {
        return event.getFormattedMessage();
    }

    public long getTimeStamp() {
        return event.getTimeStamp();
    }

    public String getLoggerName() {
        return event.getLoggerName();
    }

    public String getThreadName() {
        return event.getThreadName();
    }

    /** The class and message of the logged exception, or null. */
    public String getThrowableText() {
        IThrowableProxy error = event.getThrowableProxy();
        return error == null ? null : error.getClassName() + ": " + error.getMessage();
    }
}
