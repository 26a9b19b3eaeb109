package com.soldanor.values.core;

import java.security.Provider;

/** Where a TLS listener's engines come from: the source of its keys and the provider that makes them. */
public final class ChannelSettings {

    private final String source;
    private final Provider provider;

    public ChannelSettings(String source, Provider provider) {
        this.source = source;
        this.provider = provider;
    }

    public String getSource() {
        return source;
    }

    /** The provider of the TLS engines; null for the JDK's. */
    public Provider getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return source + (provider == null ? "" : " (" + provider.getName() + ")");
    }
}
