package com.soldanor.buffer2;

import com.soldanor.connection.Logger;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.DeliveryException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.subscription.Subscription;

import java.util.PriorityQueue;

/**
 * The update engine of one session: the subscriptions that received updates wait in a queue, in
 * due-time order, until the engine is woken up to send them.
 */
public class OwnerEngine {

    final Queue queue = new Queue();
    final Dispatcher dispatcher = new Dispatcher();
    private final String name;
    private final Logger logger;
    private volatile boolean shutdown;

    public OwnerEngine(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    static String nameOf(OwnerEngine engine) {
        return engine.name;
    }

    public Logger getLogger() {
        return logger;
    }

    public String describe() {
        return "session " + name;
    }

    /** Sends the updates of the subscriptions that are due. */
    public void wakeUp(boolean queuing) throws BridgeException {
        if (shutdown) {
            throw new BridgeException(describe() + " is shut down");
        }
        long now = System.currentTimeMillis();
        Subscription s;
        while ((s = queue.takeDue(now)) != null) {
            s.process(now, error -> { });
        }
        queue.setActive(false);
    }

    public void shutdown() {
        shutdown = true;
    }

    /** The subscriptions waiting to send, by due time then sequence. */
    final class Queue {

        private final PriorityQueue<Subscription> waiting = new PriorityQueue<>(new SubscriptionComparator());
        private boolean active;

        synchronized boolean isActive() {
            return active;
        }

        synchronized void setActive(boolean active) {
            this.active = active;
        }

        synchronized boolean isEmpty() {
            return waiting.isEmpty();
        }

        synchronized void add(Subscription s) {
            if (!waiting.contains(s)) {
                waiting.add(s);
            }
            active = true;
        }

        synchronized Subscription takeDue(long now) {
            Subscription s = waiting.peek();
            return s != null && s.getDueTime() <= now ? waiting.poll() : null;
        }
    }

    /** Hands an item's event to a subscription of the session and queues it. */
    final class Dispatcher {

        void deliver(Subscription s, Snapshot event, boolean snapshot) throws BridgeException {
            try {
                s.sendSnapshot(event, false, null, null, error -> { });
            } catch (ItemException | DeliveryException e) {
                throw new BridgeException(describe() + ": " + e.getMessage());
            }
            queue.add(s);
        }
    }
}
