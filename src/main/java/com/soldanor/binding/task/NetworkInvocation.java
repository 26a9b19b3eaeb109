package com.soldanor.binding.task;

import com.soldanor.io.request.SendCallback;

import java.io.IOException;

/** The send callback of an {@link IoTask}: a send that will not happen fails the task. */
final class NetworkInvocation implements SendCallback {

    private final IoTask task;

    NetworkInvocation(IoTask task) {
        this.task = task;
    }

    @Override
    public void done() {
    }

    @Override
    public void cancel() {
        IoTask.fail(task, new IOException("Send cancelled"));
    }
}
