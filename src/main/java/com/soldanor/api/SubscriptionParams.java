package com.soldanor.api;

/**
 * The frequency a client asks for: a maximum, "unlimited", or nothing.
 */
public interface SubscriptionParams {
    Double getMaxFrequency();

    boolean isUnlimited();
}
