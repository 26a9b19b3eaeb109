package com.soldanor.d.session;

/**
 * Collects the answers of n requests (one listener each) and sends them when all are in.
 */
public interface StreamSource {
    void close();

    SessionCallbacks getListener(int n);

    boolean isReady();
}
