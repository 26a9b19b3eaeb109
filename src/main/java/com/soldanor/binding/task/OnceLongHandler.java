package com.soldanor.binding.task;

import com.soldanor.binding.Continuation;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link LongCallback} that notifies its {@link Chain} only once, no matter 
 * how many times {@link #onTick(long)} is called.
 * 
 * @see CallStep
 * @see Chain
 */

class OnceLongHandler implements LongCallback {
  
  
  final Chain owner;
  
  final AtomicBoolean done;
  final AtomicReference reference;
  final Continuation continuation;
  
  
  OnceLongHandler
  (Chain owner, AtomicBoolean done, AtomicReference reference, 
   Continuation continuation) {
    this.owner = owner;
    this.done = done;
    this.reference = reference;
    this.continuation = continuation;
  }
  
  
  @Override
  public void onTick(long time) {
    // compareAndSet lets only the first call, across threads, settle the chain; later ticks are
    // dropped, including those of handlers sharing this flag.
    if(this.done.compareAndSet(false, true))
      this.owner.settle(time, reference, continuation);
  }
}
