package com.soldanor.binding.task;

/**
 * A notification carrying a {@code long} value, registered through a
 * {@link Registrar}.
 */
public interface LongCallback {
  
  /**
   * Called with the notified value.
   * 
   * @param time
   *    the notified value.
   */
  void onTick(long time);
}
