package com.soldanor.values;

/**
 * Receives, on the {@link Startup} worker thread, the resources handed to
 * {@link Startup#dispatch(Object, Listener)}, in the order they were dispatched.
 */
public interface Listener {

  /** @param number the event's number in dispatch order (1 for the first) */
  public void onEvent(Object resource, long number);
}
