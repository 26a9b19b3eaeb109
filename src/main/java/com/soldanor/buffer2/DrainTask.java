package com.soldanor.buffer2;

/** Timer task of an unordered sequence: checks again for numbers that did not arrive in time. */
class DrainTask implements Runnable {

    final SequencedRequestSender sender;
    final RequestState state;

    DrainTask(SequencedRequestSender sender, RequestState state) {
        this.sender = sender;
        this.state = state;
    }

    @Override
    public void run() {
        synchronized (sender) {
            state.closed = false;
            SequencedRequestSender.accessScheduleDrain(sender, state);
        }
    }
}
