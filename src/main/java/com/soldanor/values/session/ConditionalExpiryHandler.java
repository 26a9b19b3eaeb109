package com.soldanor.values.session;

/** An {@link ExpiryHandler} that first decides whether a key may still expire when its timer fires. */
public interface ConditionalExpiryHandler extends ExpiryHandler {
    boolean canExpire(long key);
}
