package com.soldanor.values.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An unbounded first-in first-out store: {@link #put} numbers each element in arrival order,
 * and {@link #take} waits for the oldest one.
 */
public class Store<E> {

  private final LinkedBlockingQueue<E> elements = new LinkedBlockingQueue<>();
  private final AtomicLong count = new AtomicLong();

  /** Stores the element and returns its number (1 for the first). */
  public long put(E element) {
    long number = count.incrementAndGet();
    elements.add(element);
    return number;
  }

  /** Removes and returns the oldest element, waiting for one if the store is empty. */
  public E take() throws InterruptedException {
    return elements.take();
  }
}
