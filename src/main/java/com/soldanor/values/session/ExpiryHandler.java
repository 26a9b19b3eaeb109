package com.soldanor.values.session;

/** Told by a {@link DelayedTask} that the timeout of a key has run out. */
public interface ExpiryHandler {
    void expire(long key);
}
