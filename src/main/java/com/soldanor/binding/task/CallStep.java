package com.soldanor.binding.task;

import com.soldanor.binding.Continuation;
import com.soldanor.binding.Listener;
import com.soldanor.binding.Next;
import com.soldanor.binding.Origin;
import com.soldanor.binding.Result;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link Next} step of a {@link Chain}, which resumes the call with the
 * continuation it receives.
 * 
 * @see Chain
 */

class CallStep implements Next {
  
  
  final Chain owner;
  
  final AtomicBoolean fired;
  final AtomicReference reference;
  final Continuation continuation;
  
  final Object[] args;
  final Origin origin;
  final Listener listener;
  final Listener otherListener;
  
  
  CallStep
  (Chain owner, AtomicBoolean fired, AtomicReference reference, 
   Continuation continuation, Object[] args, Origin origin, 
   Listener listener, Listener otherListener) {
    this.owner = owner;
    this.fired = fired;
    this.reference = reference;
    this.continuation = continuation;
    
    this.args = args;
    this.origin = origin;
    this.listener = listener;
    this.otherListener = otherListener;
  }
  
  
  @Override
  public Result resume(Continuation chainCc) {
    boolean inner = Trampoline.enterCallback();
    
    // Cleanup is attached before the delegate performs, so it is registered even if perform
    // throws.
    chainCc.attach(new Cleanup(this));
    
    // The last argument is the continuation, which is replaced by the new one.
    assert(args.length >= 1 && args[args.length - 1] == this.continuation);
    // The args array is changed in place, so anyone else holding it sees chainCc instead of the
    // original continuation.
    args[args.length - 1] = chainCc;
    Chain.getDelegate(this.owner).perform(this.origin, this.listener, this.otherListener, args, chainCc);

    // Read from the owner after perform returns, so it reflects what perform just produced.
    Result result = Chain.getResult(this.owner);
    
    Trampoline.leave(!inner);
    
    return result;
  }
  
  
  @Override
  public void onFailure(Throwable thrown) {
    // Failures are ignored here.
  }
}
