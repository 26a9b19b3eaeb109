/*
 * Forwards logback events to listeners. getMyInstance builds a single appender, starts it and
 * attaches it to the root logger. append then wraps each event in a BridgeEvent and hands it to
 * every listener, which can be added or removed from any thread while events flow.
 */
package com.soldanor.logback_bridge;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * A logback appender on the root logger that passes every log event of the server on to its
 * listeners. The one instance is attached on first use.
 */
public class ProducerAppenderBridge extends AppenderBase<ILoggingEvent> {

    /**
     * Read and written only inside the synchronized getMyInstance, and set only after the appender
     * is started and attached.
     */
    private static ProducerAppenderBridge instance;

    /**
     * Copy-on-write, so append iterates a snapshot: a listener removed during an event still
     * receives that event.
     */
    private final CopyOnWriteArrayList<BridgeListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ProducerAppenderBridge getMyInstance() {
        if (instance == null) {
            // The cast holds only when logback is the SLF4J binding; with any other binding it
            // throws ClassCastException.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            ProducerAppenderBridge bridge = new ProducerAppenderBridge();
            bridge.setContext(context);
            bridge.setName("bridge");
            bridge.start();
            context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(bridge);
            instance = bridge;
        }
        return instance;
    }

    public void addListener(BridgeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BridgeListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void append(ILoggingEvent event) {
        // With no listeners, the wrapper is not built.
        if (listeners.isEmpty()) {
            return;
        }
        BridgeEvent bridged = new BridgeEvent(event);
        for (BridgeListener listener : listeners) {
            try {
                listener.onLoggingEvent(bridged);
            } catch (RuntimeException e) {
                // A failing listener is reported to logback's status, not rethrown, so the
                // remaining listeners still get the event.
                addError("Log listener failed", e);
            }
        }
    }
}
