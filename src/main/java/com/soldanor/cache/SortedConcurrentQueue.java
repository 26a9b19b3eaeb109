package com.soldanor.cache;

import com.soldanor.init.StartupGuard;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A special implementation of {@link SortedQueue} whose items are kept sorted by their natural ordering.<br>
 * The {@link ConcurrentSkipListSet} class implements the required behavior, so the code here is just
 * a simple wrapper.
 */
public class SortedConcurrentQueue<B> implements SortedQueue<B> {

    /** The backing concurrent set. */
    private final ConcurrentSkipListSet<B> items = new ConcurrentSkipListSet<B>();

    /** Constructs the special queue. */
    public SortedConcurrentQueue() {
    }

    @Override
    public boolean offer(B e) {
        // Items comparing equal to one already held are not added; false is returned instead.
        return this.items.add(e);
    }

    @Override
    public B pollLast() {
        return this.items.pollLast();
    }

    @Override
    public B pollFirst() {
        return this.items.pollFirst();
    }

    public boolean remove(B o) {
        return this.items.remove(o);
    }

    @Override
    public B lookup(B item) {
        StartupGuard[] guards = CacheStats.getSentinel();

        Object it;
        do {
            // Smallest item not less than the given one, or null if none.
            it = this.items.ceiling(item);
            if (it == null) {
                return null;
            }

            // Removal fails if another thread took the item after ceiling; then retry, but only
            // while guards is null.
            if (this.items.remove(it)) {
                // De-queued.
                return (B) it;
            }

            // De-queued by another thread in the meantime.
        } while (guards == null);

        return null;
    }
    
    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
