package com.soldanor.values.handler;

import com.soldanor.values.core.ChannelSettings;

/** What a TLS listener registers with its accept policy: the listener and the settings of its engines. */
public final class RequestHandler {

    private final Object listener;
    private final ChannelSettings settings;

    public RequestHandler(Object listener, ChannelSettings settings) {
        this.listener = listener;
        this.settings = settings;
    }

    public Object getListener() {
        return listener;
    }

    public ChannelSettings getSettings() {
        return settings;
    }
}
