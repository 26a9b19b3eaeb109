package com.soldanor.binding.task;

/**
 * A callback that performs a single action.
 */
public interface Finishable {
  
  /**
   * Performs the action.
   */
  void execute();
}
