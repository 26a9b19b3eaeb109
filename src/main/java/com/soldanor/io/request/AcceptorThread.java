/*
 * Runs one listener's accept loop on a thread of its own, handing it the listener's socket factory
 * and the two semaphores it was made with. An AcceptorStoppedException or a
 * ClosedSelectorException ends the loop, and both are logged the same way as a stop.
 */
package com.soldanor.io.request;

import java.nio.channels.ClosedSelectorException;
import java.util.concurrent.Semaphore;

/** The thread that accepts the connections of a listener until it is stopped. */
class AcceptorThread extends Thread {

    private final ServerAcceptor acceptor;
    private final Semaphore started;
    private final Semaphore proceed;

    AcceptorThread(ServerAcceptor acceptor, String name, Semaphore started, Semaphore proceed) {
        super(name);
        this.acceptor = acceptor;
        this.started = started;
        this.proceed = proceed;
    }

    @Override
    public void run() {
        // Any other exception is not caught here and ends the thread.
        try {
            ServerAcceptor.runAcceptLoopFor(acceptor, started, proceed, ServerAcceptor.getSocketFactory(acceptor));
        } catch (AcceptorStoppedException e) {
            acceptor.log.info("Stopped accepting on " + acceptor.config.name);
        } catch (ClosedSelectorException e) {
            // halted: the listener's selector was closed
            acceptor.log.info("Stopped accepting on " + acceptor.config.name);
        }
    }
}
