package com.soldanor.protocol;

/**
 * The text stream of one client session, as the protocol writers see it.
 */
public interface Session {
    /** Writes one line (its end included) to the client. */
    void sendLine(String line);
}
