package com.soldanor.client;

import com.soldanor.api.SubscriptionParams;

/** The parameters a client gives for the stream connection of its session. */
public interface SessionParams {

    /** The frequency the client asks for the session's updates. */
    SubscriptionParams getFrequencyLimit();

    /** True for a streaming connection, false for a polling one. */
    boolean isStream();

    /** True for the connection that creates the session. */
    boolean isStart();

    /** The position in the session's stream the connection starts from. */
    long getOffset();

    /** The bytes the connection may carry before it is ended, or null for no limit. */
    Long getDefaultWindow();

    /** Milliseconds a polling connection may wait for data, or null for the default. */
    Long getRequestLimit();

    /** Whether the client asked to have the connection kept until data come. */
    boolean isActivationEnabled();

    /** Whether the client polls again at once after each answer. */
    boolean isWaitForPoll();

    /** Milliseconds the session is kept once its connection ended, waiting for a rebind. */
    long getTimeToLive();
}
