package com.soldanor.binding.task;

import com.soldanor.binding.Completion;
import com.soldanor.binding.Continuation;
import com.soldanor.binding.Listener;
import com.soldanor.binding.Origin;
import com.soldanor.values.Session;
import com.soldanor.values.session.TransportBase;

/**
 * A {@link SessionTask} that, when an {@link ErrorSink} is available, dispatches
 * its invocations to the session through an {@link AsyncInvocation}.
 */
public class GuardedInvoker<T extends Exception> extends SessionTask {
  
  
  /**
   * May be null; the callback check in dispatch reads it on every call.
   */
  private final ErrorSink<T> callback;

  
  /**
   * Creates the component without a preset {@link Session}.
   *  
   * @param session 
   *    the transport to dispatch to.
   * @param callback 
   *    the sink for errors; if {@code null}, the default dispatching
   *    of {@link SessionTask} is used.
   */
  public GuardedInvoker(TransportBase session, ErrorSink<T> callback)
  throws T {
    // alwaysRun is fixed to true, so perform dispatches even when the current session is already
    // this transport.
    super(session, true);
    this.callback = callback;
  }
  
  
  /**
   * Creates the component, using a {@link Session}.
   *  
   * @param session 
   *    the transport to dispatch to.
   * @param callback 
   *    the sink for errors; if {@code null}, the default dispatching
   *    of {@link SessionTask} is used.
   * @param chain
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  public GuardedInvoker(TransportBase session, ErrorSink<T> callback, Session chain, String name)
  throws T {
    super(session, true, chain, name);
    this.callback = callback;
  }
  
  
  @Override
  protected void dispatch(Origin origin, Listener listener, Listener errorListener, 
                          Object[] args, Continuation continuation) {
    if(this.callback == null) {
      super.dispatch(origin, listener, errorListener, args, continuation);
      return;
    }
    
    // The AsyncInvocation path expects a transport that is not queued; with assertions disabled
    // this goes unchecked.
    assert(!this.session2.queued);
    this.session2.dispatch
    (new AsyncInvocation(this, continuation, origin, listener, errorListener, args));
  }

  
  @SuppressWarnings("unchecked")
  static ErrorSink<Exception> getCallback(GuardedInvoker<?> instance) {
    // Unchecked cast: the exception type parameter is erased, so the sink is exposed as accepting
    // any Exception.
    return (ErrorSink<Exception>) instance.callback;
  }
  
  /**
   * Static bridge so invocations in this package can report a failure on a given instance.
   */
  static void fail(GuardedInvoker<?> instance, Completion completion, Throwable thrown) {
    instance.reportFailure(completion, thrown);
  }
  
  /**
   * Static bridge so invocations in this package can run the body of a given instance with their
   * completion.
   */
  static void invokeInner
  (GuardedInvoker<?> instance, Origin origin, Listener listener, Listener errorListener, 
   Object[] args, Completion completion) {
    instance.runWith(origin, listener, errorListener, args, completion);
  }
}
