package com.soldanor.binding.task;

import com.soldanor.io.request.SendCallback;
import com.soldanor.values.Session;

import java.io.IOException;

/**
 * An {@link ExceptionTask} whose body may fail with an {@link IOException}.
 */
abstract class IoTask extends ExceptionTask<IOException> {

  
  /**
   * Builds a task without a preset session.
   * 
   * @see #IoTask(Session, String)
   */
  IoTask() {}
  
  /**
   * Builds a task with a preset session.
   * 
   * @param session 
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  IoTask(Session session, String name) {
    super(session, name);
  }

  
  /**
   * Executes the task's body.
   * 
   * @param handler
   *    the receiver to be used by the task's body.
   */
  abstract boolean process(SendCallback handler);


  @Override
  public final void run() {
    // Each run wraps this task in a new NetworkInvocation as receiver; the flag returned by
    // process is discarded.
    this.process(new NetworkInvocation(this));
  }
  
  
  /**
   * Static bridge so package code can report a failure through reportError.
   */
  static void fail(IoTask task, Exception failure) {
    task.reportError(failure);
  }
}
