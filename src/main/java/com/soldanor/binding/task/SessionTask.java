package com.soldanor.binding.task;

import com.soldanor.binding.Completion;
import com.soldanor.binding.Continuation;
import com.soldanor.binding.Listener;
import com.soldanor.binding.Origin;
import com.soldanor.binding.Result;
import com.soldanor.values.Session;
import com.soldanor.values.session.TransportBase;

/**
 * A task that dispatches its invocations to a {@link TransportBase}.
 */
public class SessionTask extends TaskBase {
  
  
  /**
   * The transport that this task dispatches to.
   */
  protected final TransportBase session2;
  /**
   * When false, perform skips dispatching while the current session is already session2.
   */
  private final boolean alwaysRun;
  
  
  /**
   * Builds a task without a preset session.
   * 
   * @param session
   *    the transport to dispatch to.
   * @param alwaysRun
   *    if {@code true}, the invocation is dispatched even when the current
   *    session is already the given one.
   */
  public SessionTask
  (TransportBase session, boolean alwaysRun) {
    this.session2 = session;
    this.alwaysRun = alwaysRun;
  }

  
  /**
   * Builds a task with a preset session, on which a handle is held while
   * dispatching.
   * 
   * @param session
   *    the transport to dispatch to.
   * @param alwaysRun
   *    if {@code true}, the invocation is dispatched even when the current
   *    session is already the given one.
   * @param chain
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  public SessionTask
  (TransportBase session, boolean alwaysRun, Session chain, String name) {
    super(chain, name);
    this.session2 = session;
    this.alwaysRun = alwaysRun;
  }
  
  
  /**
   * Dispatches the invocation, holding the handle on the preset session
   * meanwhile. Returns {@code null} without dispatching if there is no
   * transport, or if the current session is already the transport and
   * {@code alwaysRun} is {@code false}.
   */
  @Override
  protected Result perform
  (Origin origin, Listener listener, Listener errorListener,
   Object[] args, Continuation completion) {
    
    // Returns before connect, so a skipped dispatch never opens a handle.
    if(this.session2 == null || 
       !this.alwaysRun && TransportBase.currentSession() == this.session2)
      return null;
    
    // Opened before dispatch so the handle is held while the invocation is handed to the
    // transport.
    this.connect();
    boolean detached = false;
    try {
      this.dispatch(origin, listener, errorListener, args, completion);
      // Reached only when dispatch returns normally; an exception leaves it false, so finish
      // releases the handle as well as detaching it.
      detached = true;
    }
    finally {
      this.finish(detached);
    }
    
    // Read after finish, when the handle is already detached.
    return this.result();
  }
  
  
  /**
   * Dispatches a {@link DirectInvocation} to the transport.
   */
  protected void dispatch
  (Origin origin, Listener listener, Listener errorListener,
   Object[] args, Continuation completion) {
    // The invocation runs directly exactly when the transport is not queued.
    boolean direct = !this.session2.queued;
    this.session2.dispatch
    (new DirectInvocation
     (this, direct, origin, listener, errorListener, args, completion));
  }
  
  
  @Override
  protected boolean isAsync() {
    return true;
  }
  
  
  /**
   * Static bridge so invocations in this package can run a given task with their completion.
   */
  static void invokeTask
  (SessionTask invocation, Origin origin, Listener listener, Listener errorListener,
   Object[] args, Completion completion) {
    invocation.runWith(origin, listener, errorListener, args, completion);
  }
}
