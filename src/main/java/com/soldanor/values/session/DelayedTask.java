/*
 * A TimerTask that, when fired, first reports its elapsed time to an optional listener and then
 * expires one key on its owner handler. If the owner is also a ConditionalExpiryHandler, the key
 * is expired only when canExpire approves it. A RuntimeException or Error thrown during expiry is
 * logged under TAG instead of escaping run.
 */
package com.soldanor.values.session;

import java.util.TimerTask;

class DelayedTask extends TimerTask {
  private static final String TAG;
  
  // Decodes the tag string in place
  static {
    char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 59;
          break;
        case 1:
          mask = 116;
          break;
        case 2:
          mask = 76;
          break;
        case 3:
          mask = 125;
          break;
        case 4:
          mask = 21;
          break;
        case 5:
          mask = 35;
          break;
        default:
          mask = 107;
          break;
      }
      // Each char is XORed with 44 combined with a mask picked by its position modulo 7.
      chars[index] = (char) (chars[index] ^ (44 ^ mask));
      index++;
    }
    TAG = new String(chars).intern();
  }
  
  private final ExpiryHandler owner;
  
  private final ConditionalExpiryHandler conditionalOwner;
  
  private final long key;
  
  private final long startTimeMillis;
  
  private DelayedTaskListener listener;
  
  public DelayedTask(ExpiryHandler paramExpiryHandler, long paramLong1, long paramLong2) {
    this.key = paramLong1;
    this.owner = paramExpiryHandler;
    this.startTimeMillis = paramLong2;
    // The cast is done once here, so run can tell the conditional case apart by a null check.
    if (paramExpiryHandler instanceof ConditionalExpiryHandler) {
      this.conditionalOwner = (ConditionalExpiryHandler)paramExpiryHandler;
    } else {
      this.conditionalOwner = null;
    } 
  }
  
  /**
   * If no listener is set when run executes, no timing report is made.
   */
  public void setListener(DelayedTaskListener paramDelayedTaskListener) {
    this.listener = paramDelayedTaskListener;
  }
  
  @Override
  public final void run() {
    if (this.listener != null) {
      long now = System.currentTimeMillis();
      // Elapsed time is measured from the start time given to the constructor, e.g. start 1000 and
      // now 1250 reports 250.
      this.listener.onTaskRun(now - this.startTimeMillis, now, this);
    }
    try {
      // A conditional owner decides whether the key actually expires
      if (this.conditionalOwner == null) {
        this.owner.expire(this.key);
      } else if (this.conditionalOwner.canExpire(this.key)) {
        this.owner.expire(this.key);
      }
    } catch (RuntimeException | Error e) {
      ErrorLogger.getInstance().logError(TAG, e);
    }
  }
}
