package com.soldanor.buffer2;

/**
 * Timer task of a sequence whose next message waits: when the wait is over, a
 * {@link RequestProcessor} sends what can be sent (reporting the numbers given up as lost).
 */
class SendTask implements Runnable {

    final SequencedRequestSender sender;
    final RequestState state;

    SendTask(SequencedRequestSender sender, RequestState state) {
        this.sender = sender;
        this.state = state;
    }

    @Override
    public void run() {
        SequencedRequestSender.accessTaskRunner(sender).dispatch(new RequestProcessor(this));
    }
}
