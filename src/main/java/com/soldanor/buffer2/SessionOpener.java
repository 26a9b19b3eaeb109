/*
 * Background task that sends a client request through its owner with the given async flag and the
 * class text constant, then attaches success and failure handlers to the returned TableRequest. If
 * the send throws one of the two adapter exceptions, no handlers are attached and start returns
 * normally.
 */
package com.soldanor.buffer2;

import com.soldanor.adapters.metadata.AdapterRejectedException;
import com.soldanor.adapters.metadata.AdapterException;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.values.concurrent.BackgroundTask;

class SessionOpener extends BackgroundTask
{
    final boolean async;
    final SequencedRequestSender owner;
    final ClientRequest request;

    SessionOpener(final SequencedRequestSender owner, final ClientRequest request, final boolean async) {
        this.owner = owner;
        this.request = request;
        this.async = async;
    }

    @Override
    public void start() {
        try {
            // The handlers are attached only after the send has returned the TableRequest, and
            // each handler receives both this task and that request.
            final TableRequest request = SequencedRequestSender.accessSendRequest(this.owner, this.request, this.async, SessionOpener.constantText);
            request.setSuccessHandler(new OpenSuccessHandler(this, request));
            request.setFailureHandler(new OpenFailureHandler(this, request));
        }
        catch (AdapterRejectedException ex) {}
        catch (AdapterException ex) {}
    }

    private static final String constantText;

    static {
        // Decodes the text constant when the class is loaded.
        final char[] chars = "".toCharArray();
        // Each character is XORed with 17 combined with a mask that cycles through seven values by
        // index % 7.
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 98;
                    break;
                case 4:
                    mask = 113;
                    break;
                case 5:
                    mask = 12;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (17 ^ mask));
            index++;
        }
        // The interned result is stored once and shared by every start call.
        constantText = new String(chars).intern();
    }
}
