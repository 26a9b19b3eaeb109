/*
 * Queued send that, when run, asks the controller's options sink to handle a request with no
 * packing hint.
 */
package com.soldanor.session.bind;

import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.SendCallback;

/** A send of what a session controller's sink holds, queued in its pipeline. */
class SendAction implements Runnable {

    private final SessionController controller;
    private final SendCallback callback;

    SendAction(SessionController controller, SendCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null callback is replaced by one that does nothing, so handleRequest always gets a
        // listener to call.
        SessionController.optionsOf(controller).handleRequest(true, callback != null ? callback : new SendCallback() {
            @Override
            public void done() {
            }

            @Override
            public void cancel() {
            }
        }, PackingHint.NONE);
    }
}
