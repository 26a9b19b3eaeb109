/*
 * Tracks one snapshot request for a single subscription on behalf of an owner engine. start binds
 * the snapshot context and begins the snapshot on the subscription, and snapshot data is then
 * delivered through the owner's dispatcher. Threads can block in waitFinished until finish or
 * cancel sets the finished flag.
 */
package com.soldanor.buffer2;

import com.soldanor.subscription.ItemEntry;
import com.soldanor.subscription.Subscription;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.dispatch.SnapshotContext;
import com.soldanor.dispatch.SnapshotRequest;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.FailureException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.metadata.bridge.TerminatedException;

/**
 * An object of this class tracks a snapshot request for a subscription.
 */
public class ReplyHandler implements SnapshotRequest {

  private       Subscription    subscription;
  private final OwnerEngine     context;

  private       boolean         stopped;
  private       boolean         finished;
  private       SnapshotContext result;

  public ReplyHandler(Subscription s, OwnerEngine context) {
    stopped = false;
    finished = false;
    subscription = s;
    this.context = context;
  }

  @Override
  public ItemEntry getRequestedItem() {
    return subscription.spec.getItem();
  }

  @Override
  public SnapshotContext getContext() {
    return result;
  }

  public Object getResult() {
    return result;
  }

  @Override
  public void start(long qosms, Object r, SnapshotContext ctx) {
    // A request may be started only once, with a non-null context that must be the same object as
    // r.
    assert result == null && ctx != null;
    result = ctx;
    assert r == result;
    subscription.startSnapshot(qosms);
  }

  @Override
  public void prepare(long qosms) {
    subscription.prepareSnapshot(qosms, context.getLogger());
  }

  @Override
  public void onSnapshot(Snapshot d) throws BridgeException, ItemException {
    boolean purposed;
    boolean queuing;
    // Delivery and both queue checks run under the owner's lock so the before and after states
    // come from one consistent view. queuing is true only when this delivery switched the queue
    // from inactive to active.
    synchronized (context) {
      final boolean was = context.queue.isActive();
      try {
        context.dispatcher.deliver(subscription, d, true);
        purposed = ! context.queue.isEmpty();
      } catch (BridgeException e) {
        throw passThrough(e);
      }
      queuing = context.queue.isActive() && ! was;
    }
    try {
      // The owner is woken outside its lock, and only when the queue holds something after
      // delivery.
      if (purposed) {
        context.wakeUp(queuing);
      }
    } catch (BridgeException e) {
      throw passThrough(e);
    }
  }

  @Override
  public synchronized void stop() {
    stopped = true;
  }

  @Override
  public synchronized boolean isStopped() {
    return stopped;
  }

  @Override
  public void cancel() {
    // The subscription's snapshot is cancelled before finish, so waiting threads see it as
    // cancelled once they wake.
    subscription.cancelSnapshot();
    finish();
  }

  @Override
  public synchronized void finish() {
    finished = true;
    notifyAll();
  }

  @Override
  public synchronized boolean isFinished() {
    return finished;
  }

  @Override
  public synchronized void waitFinished() throws FailureException, TerminatedException {
    final int[] optimized = StreamState.getCounters();
    // Waits on this object's monitor until finish sets the flag. After an interrupt, the loop
    // exits only when StreamState.getCounters returned null; otherwise it waits again.
    for (;;) {
      if (finished) {
        break;
      }
      try {
        wait();
      } catch (InterruptedException e) {
        if (optimized == null) {
          break;
        }
      }
    }
  }

  @Override
  public String describeOwner() {
    return context.describe();
  }

  // returns its argument unchanged
  private static <E extends Exception> E passThrough(E e) {
    return e;
  }
}
