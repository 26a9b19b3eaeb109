package com.soldanor.logback_bridge;

/** Receives the server's log events from the {@link ProducerAppenderBridge}. */
public interface BridgeListener {

    void onLoggingEvent(BridgeEvent event);
}
