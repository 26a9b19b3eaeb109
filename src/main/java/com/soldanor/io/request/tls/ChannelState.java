package com.soldanor.io.request.tls;

import java.nio.channels.SelectionKey;

/** Where a TLS handshake stands: the channel operation it waits for, and whether engine tasks are left to run. */
public class ChannelState {

    private boolean taskPending;
    private int interestOps = SelectionKey.OP_READ;

    public boolean isTaskPending() {
        return taskPending;
    }

    public void setTaskPending(boolean taskPending) {
        this.taskPending = taskPending;
    }

    /** {@link SelectionKey#OP_READ} or {@link SelectionKey#OP_WRITE}. */
    public int getInterestOps() {
        return interestOps;
    }

    public void setInterestOps(int interestOps) {
        this.interestOps = interestOps;
    }
}
