package com.soldanor.metadata.bridge;

/** What a session may do: whether it is enabled, and whether it may subscribe in RAW mode. */
public class ItemPolicy {

    private final String sessionId;
    private final boolean enabled;
    private final boolean rawAllowed;

    public ItemPolicy(String sessionId, boolean enabled, boolean rawAllowed) {
        this.sessionId = sessionId;
        this.enabled = enabled;
        this.rawAllowed = rawAllowed;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean allowsRaw() {
        return rawAllowed;
    }
}
