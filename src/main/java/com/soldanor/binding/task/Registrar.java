package com.soldanor.binding.task;

/**
 * Accepts {@link LongCallback} registrations.
 */
public interface Registrar {
  
  /**
   * Registers the given callback.
   *  
   * @param handler
   *    the callback to register.
   *    
   * @see LongCallback
   */
  void register(LongCallback handler);

}
