/*
 * Callback attached to a TableRequest. Each non-null result passed to it causes one fixed text to
 * be logged through the Logger, and the message content itself is not logged. The object received
 * by handle is cast to String, so any other type raises ClassCastException.
 */
package com.soldanor.buffer2;

import com.soldanor.values.async.Callback;
import com.soldanor.connection.Logger;

class StatusNotifier extends Callback {
    final Logger notifier;
    final SequencedRequestSender router;

    StatusNotifier(final SequencedRequestSender router, final TableRequest tableRequest, final Logger notifier) {
        super(tableRequest);
        this.router = router;
        this.notifier = notifier;
    }

    public void dispatchMessage(final String msg) {
        // A null message is ignored and nothing is logged.
        if (msg != null) {
            // Logs the class constant, not msg.
            this.notifier.log(StatusNotifier.constantText);
        }
    }

    @Override
    public void handle(final Object o) {
        // The cast assumes the async result delivers a String, which matches TableRequest's String
        // result type.
        this.dispatchMessage((String) o);
    }

    private static final String constantText;

    static {
        // Decodes the text constant when the class is loaded.
        final char[] chars = "".toCharArray();
        // Each character is XORed with 93 combined with a mask that cycles through seven values by
        // index % 7.
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 94;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 53;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (93 ^ mask));
            index++;
        }
        // Computed once when the class is initialised and then shared by every notifier instance.
        constantText = new String(chars).intern();
    }
}
