package com.soldanor.binding.task;

import com.soldanor.binding.Task4;
import com.soldanor.values.Session;

/**
 * A {@link com.soldanor.binding.Task4} whose {@link Lifecycle} is started
 * when the task begins and released when the task ends, successfully or not.
 *
 * @param <E1>  the type of the first checked exception that this task may throw.
 * @param <E2>  the type of the second checked exception that this task may throw.
 * @param <E3>  the type of the third checked exception that this task may throw.
 * @param <E4>  the type of the fourth checked exception that this task may throw.
 */

public abstract class AsyncTask4<E1 extends Exception, E2 extends Exception, 
E3 extends Exception, E4 extends Exception>
extends Task4<E1,E2,E3,E4> implements Runnable {

  
  /**
   * Package-private, unlike in AsyncTask2 and AsyncTask3, so package code can read it directly.
   */
  final Lifecycle lifecycle;
  
  
  /**
   * Builds a task without a preset session.
   * 
   * @see #AsyncTask4(Session, String)
   */
  public AsyncTask4() {
    this.lifecycle = new Lifecycle();
  }
  
  /**
   * Builds the task, associating its lifecycle with a session.
   * 
   * @param session 
   *    the session to associate with this task.
   * @param name 
   *    the name of the source entity, or {@code null}. 
   */
  public AsyncTask4(Session session, String name) {
    this.lifecycle = new Lifecycle(session, name);
  }
  
  
  @Override
  protected final void begin() {
    // Final, so subclasses cannot skip starting the lifecycle.
    this.lifecycle.start(this);
  }
  
  
  @Override
  public void onSuccess() {
    // Released before the superclass callback runs, so the lifecycle is let go even if that
    // callback throws.
    Lifecycle.release(this.lifecycle);
    super.onSuccess();
  }
  
  
  @Override
  public void onError(Exception failure) {
    // Same order as onSuccess: release first, then report the failure.
    Lifecycle.release(this.lifecycle);
    super.onError(failure);
  }
  
  
  @Override
  public void onThrowable(Throwable failure) {
    // Throwables that are not Exceptions also release the lifecycle here.
    Lifecycle.release(this.lifecycle);
    super.onThrowable(failure);
  }
}
