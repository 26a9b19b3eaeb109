/*
 * Callbacks through which one client request of a session gets its answers: content, status
 * changes, closing and failures, with its open and closed state queried back.
 */
package com.soldanor.d.session;

import com.soldanor.api.FailureStatus;
import com.soldanor.buffer.Payload;
import com.soldanor.transport.config.ChannelContext;

/**
 * The answers to one client request of a session.
 */
public interface SessionCallbacks {
    void onNotice(ChannelContext notice);

    void onData(Payload data, String encoding);

    boolean isOpen();

    boolean isClosed();

    void onStatus(String message);

    void onClose();

    void onFailure(FailureStatus status, String message);

    void onErrorDetail(String code, FailureStatus status, String message);

    /**
     * Reports a named flag as set or cleared.
     */
    void onFlag(String flag, boolean isSet);
}
