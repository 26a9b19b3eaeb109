package com.soldanor.request;

/**
 * The states a request goes through, as the codes a buffer2.SessionEngine carries in
 * {@code status.code} (transport.config.StateFilters tests them). Kept apart from the
 * client.ErrorCode codes, which the same field carries for a session's close notice.
 */
public final class RequestState {
    public static final int NEW = 100;
    public static final int ACK = 101;
    public static final int PENDING = 102;
    public static final int FAILED = 103;
    public static final int CLOSED = 104;
    public static final int DONE = 105;

    private RequestState() {
    }
}
