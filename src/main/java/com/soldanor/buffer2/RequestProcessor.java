/*
 * Runs at most one send step for a sender's request state. It marks the state closed under the
 * sender's monitor, dequeues the next queued request and starts an UpdateTarget for it. Any
 * runtime failure is reported back to the sender together with the state.
 */
package com.soldanor.buffer2;

import com.soldanor.values.concurrent.BackgroundTask;

class RequestProcessor extends BackgroundTask
{
    final SendTask owner;

    RequestProcessor(final SendTask owner) {
        this.owner = owner;
    }

    @Override
    public void start() {
        // The check and the set happen together under the sender's monitor, so only the first
        // start call on a given state goes on; any later call sees closed already true and returns
        // at once.
        synchronized (this.owner.sender) {
            if (this.owner.state.closed) {
                return;
            }
            this.owner.state.closed = true;
        }
        try {
            // Dequeuing happens after the monitor is released, so the sender is not held locked
            // while the next request is fetched and started.
            final QueuedRequest next = SequencedRequestSender.accessDequeueNext(this.owner.sender, this.owner.state);
            // A null result means no queued request is waiting, and nothing is started.
            if (next != null) {
                // The urgency flag comes from the queued entry and is passed along with the
                // request and the shared state.
                new UpdateTarget(this.owner.sender, next.request, this.owner.state, next.urgent, RequestProcessor.constantText).start();
            }
        }
        catch (RuntimeException | Error re) {
            // Both RuntimeException and Error are caught and handed to the sender with the state
            // rather than escaping from start.
            SequencedRequestSender.accessSendError(this.owner.sender, this.owner.state, re);
        }
    }

    private static final String constantText;

    static {
        // Decodes the text constant when the class is loaded.
        final char[] chars = "".toCharArray();
        // Each character is XORed with 11 combined with a mask that cycles through seven values
        // according to index % 7, and the loop stops at the array's length.
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 78;
                    break;
                case 4:
                    mask = 99;
                    break;
                case 5:
                    mask = 74;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (11 ^ mask));
            index++;
        }
        // Interning lets equal strings share one instance.
        constantText = new String(chars).intern();
    }
}
