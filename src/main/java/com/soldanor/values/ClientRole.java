package com.soldanor.values;

/** The monitor of the client's threads: waiters are woken when a request is done. */
public final class ClientRole {

    public static final ClientRole INSTANCE = new ClientRole();

    private ClientRole() {
    }

    /** A request's end is handled outside of the monitor, never by a thread waiting on it. */
    public void checkThread() {
        if (Thread.holdsLock(this)) {
            throw new IllegalStateException("Request end handled while holding the client monitor");
        }
    }

    public synchronized void notifyWaiters() {
        notifyAll();
    }
}
