package com.soldanor.logging;

import com.soldanor.logback_bridge.BridgeEvent;
import com.soldanor.logback_bridge.BridgeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the log events it accepts as updates of a log item of the monitor data adapter: one
 * update per log line, with its time, level, logger, thread, message and exception.
 */
abstract class LevelAppender implements BridgeListener {

    private final SmartSubscriptionProvider host;
    private final Object handle;

    /**
     * @param denyEvictions the item is the variant whose lines must all reach the client; the
     *            appender sends every line alike, it is for the server's delivery to keep them
     */
    LevelAppender(SmartSubscriptionProvider host, Object handle, boolean denyEvictions) {
        this.host = host;
        this.handle = handle;
    }

    @Override
    public abstract void onLoggingEvent(BridgeEvent event);

    void append(BridgeEvent event) {
        Map<String, String> fields = new HashMap<>();
        fields.put("timestamp", String.valueOf(event.getTimeStamp()));
        fields.put("level", event.getLevel().name());
        fields.put("logger", event.getLoggerName());
        fields.put("thread", event.getThreadName());
        fields.put("message", event.getMessage());
        fields.put("exception", event.getThrowableText());
        SmartSubscriptionProvider.listenerOf(host).smartUpdate(handle, fields, false);
    }
}
