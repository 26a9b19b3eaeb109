package com.soldanor.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An element of a {@link WrappingCache} with its size. Entries sort by size, then by the order
 * they were made in, so no two entries compare equal; a probe (no element) sorts before the
 * entries of its size.
 */
final class SizedEntry<T> implements Comparable<SizedEntry<T>> {

    private static final AtomicLong ORDER = new AtomicLong();

    private final T value;
    private final int size;
    private final long order;

    SizedEntry(T value, int size) {
        this.value = value;
        this.size = size;
        this.order = ORDER.getAndIncrement();
    }

    SizedEntry(int size) {
        this.value = null;
        this.size = size;
        this.order = -1L;
    }

    static <T> T getValue(SizedEntry<T> entry) {
        return entry.value;
    }

    @Override
    public int compareTo(SizedEntry<T> other) {
        int c = Integer.compare(size, other.size);
        return c != 0 ? c : Long.compare(order, other.order);
    }
}
