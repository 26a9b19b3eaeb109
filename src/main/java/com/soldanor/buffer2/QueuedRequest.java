/*
 * Mutable holder pairing a client request with its queue timestamp and urgency flag; its id is the
 * request's sequence number.
 */
package com.soldanor.buffer2;

import com.soldanor.protocol.ClientRequest;

class QueuedRequest
{
    public long timestamp;
    public ClientRequest request;
    public boolean urgent;

    private QueuedRequest() {
    }

    public int getRequestId() {
        // The sequence is a boxed value. With assertions enabled for SequencedRequestSender, a
        // null sequence raises AssertionError; otherwise unboxing it on return throws
        // NullPointerException.
        if (!QueuedRequest.assertionsDisabled && this.request.getSequence() == null) {
            throw new AssertionError();
        }
        return this.request.getSequence();
    }

    QueuedRequest(final SessionOpener sessionOpener) {
        this();
    }

    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !SequencedRequestSender.class.desiredAssertionStatus();
    }
}
