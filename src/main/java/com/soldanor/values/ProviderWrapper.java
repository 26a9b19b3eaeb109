/*
 * Wraps a metadata provider so the server's calls go through one type; each method passes its
 * arguments straight to the provider and returns or throws what it does.
 */
package com.soldanor.values;

import com.soldanor.interfaces.metadata.MetadataProvider;

/** The server's view of a metadata adapter: the calls it makes on it go through here. */
public class ProviderWrapper {

    private final MetadataProvider provider;

    /**
     * Protected, so outside the package only of or a subclass makes one.
     */
    protected ProviderWrapper(MetadataProvider provider) {
        this.provider = provider;
    }

    public static ProviderWrapper of(MetadataProvider provider) {
        return new ProviderWrapper(provider);
    }

    public MetadataProvider getProvider() {
        return provider;
    }

    /**
     * The provider's answer is returned as is, with no caching.
     */
    public int getAllowedBufferSize(String user, String item, String sessionId) {
        return provider.getAllowedBufferSize(user, item, sessionId);
    }

    /**
     * Credit or notification exceptions from the provider reach the caller unchanged.
     */
    public void notifyNewSession(String user, String sessionId, java.util.Map clientContext)
            throws com.soldanor.interfaces.metadata.CreditsException, com.soldanor.interfaces.metadata.NotificationException {
        provider.notifyNewSession(user, sessionId, clientContext);
    }

    public void notifySessionClose(String sessionId) throws com.soldanor.interfaces.metadata.NotificationException {
        provider.notifySessionClose(sessionId);
    }

    public void notifyUserMessage(String user, String sessionId, String message)
            throws com.soldanor.interfaces.metadata.CreditsException, com.soldanor.interfaces.metadata.NotificationException {
        provider.notifyUserMessage(user, sessionId, message);
    }
}
