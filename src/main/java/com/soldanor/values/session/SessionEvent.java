package com.soldanor.values.session;

/**
 * A thread of a pool; {@link TransportBase#currentSession()} gives its pool. The pool's
 * {@link ResultCallback}, if any, is told when the thread starts and ends.
 */
public class SessionEvent extends ContextThread {
    private final TransportBase transport;

    public SessionEvent(TransportBase transport, Runnable body, String name) {
        super(transport.threadGroup, body, name);
        this.transport = transport;
    }

    public TransportBase transport() {
        return transport;
    }

    @Override
    public void run() {
        ResultCallback listener = transport.getListener();
        if (listener != null)
            listener.onOpened(this);
        try {
            super.run();
        }
        finally {
            if (listener != null)
                listener.onClosed(this);
        }
    }
}
