package com.soldanor.buffer2;

import com.soldanor.subscription.Subscription;
import java.util.Comparator;

/**
 * Orders subscriptions by due time, then by sequence number.
 * 
 */
final class SubscriptionComparator implements Comparator<Subscription> {

  @Override
  public int compare(Subscription s1, Subscription s2) {
    long d = s1.getDueTime() - s2.getDueTime();
    if (d != 0) {
      return Long.signum(d);
    }
    return s1.getSequence() - s2.getSequence();
  }
}
