package com.soldanor.binding.task;

import com.soldanor.binding.Task;
import com.soldanor.values.Handle;
import com.soldanor.values.Handles;
import com.soldanor.values.Session;

/**
 * A {@link Task} that can hold a {@link Handle} on a preset {@link Session}
 * while it is being dispatched.
 */

public abstract class TaskBase extends Task {
  
  
  /**
   * Null when no session was preset; connect then opens nothing and finish and release do nothing.
   */
  final Session session;
  final String name;
  
  /**
   * Volatile because connect may store it on one thread while finish or release read it on
   * another.
   */
  private volatile Handle handle;
  
  
  /**
   * Builds a task without a preset session. 
   */
  TaskBase() {
    this.session = null;
    this.name = null;
  }
  
  
  /**
   * Builds a task with a preset session, associated with the given name.
   */
  TaskBase(Session session, String name) {
    this.session = session;
    this.name = name;
  }
  
  
  /**
   * Opens a handle on the preset session, if one was specified at
   * construction time.
   */
  void connect() {
    if(this.session != null)
      this.handle = Handles.open(this.session.getChannel(), this.name);
  }
  
  
  /**
   * Detaches the handle opened through {@link #connect()}, if any, and also
   * releases it when the dispatch did not complete.
   *  
   * @param completed
   *    {@code true} if the dispatch completed normally.
   */
  void finish(boolean completed) {
    if(this.handle != null) {
      this.handle.detach();
      // A completed dispatch only detaches the handle; a failed one also releases it.
      if(!completed)
        this.handle.release();
    }
  }
  
  
  /**
   * Releases the handle opened through {@link #connect()}, if any.
   */
  void release() {
    if(this.handle != null)
      this.handle.release();
  }
}
