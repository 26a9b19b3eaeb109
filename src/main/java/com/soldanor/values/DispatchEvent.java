package com.soldanor.values;

/**
 * A resource waiting in {@link Startup}'s store to be delivered to its listener by the worker.
 */
final class DispatchEvent {

  private final Object resource;
  private final Listener listener;
  private volatile long number;

  DispatchEvent(Object resource, Listener listener) {
    this.resource = resource;
    this.listener = listener;
  }

  /** Records the number that the store gave the event. */
  static void register(DispatchEvent e, long number) {
    e.number = number;
  }

  void deliver() {
    listener.onEvent(resource, number);
  }
}
