package com.soldanor.cache;

/**
 * A concurrent queue whose items are kept sorted; {@link #lookup} takes out the smallest item
 * not less than the one given.
 */
public interface SortedQueue<B> {

    boolean offer(B e);

    B pollLast();

    B pollFirst();

    B lookup(B item);

    int size();
}
