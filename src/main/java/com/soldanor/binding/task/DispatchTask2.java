package com.soldanor.binding.task;

import com.soldanor.values.Session;

/**
 * An {@link AsyncTask2} that submits its steps to an associated {@link Dispatcher}.
 *
 * @param <E1>  the type of the first checked exception that this task may throw.
 * @param <E2>  the type of the second checked exception that this task may throw.
 */

public abstract class DispatchTask2<E1 extends Exception, E2 extends Exception>
extends AsyncTask2<E1,E2> implements Dispatchable {
  
  
  /**
   * Created once in the constructor and never replaced, so every run of this task submits to the
   * same dispatcher.
   */
  private final Dispatcher dispatcher;
  
  
  /**
   * Builds a new task, and creates its associated {@link Dispatcher} with
   * the given capacity.
   * 
   * @param capacity 
   *    the capacity of the associated {@link Dispatcher}.
   */
  public DispatchTask2(int capacity) {
    // This task is handed to the dispatcher before subclass constructors have run, so subclass
    // fields are still unset if the dispatcher calls back now.
    this.dispatcher = new Dispatcher(capacity, this);
  }
  
  
  /**
   * Builds a new task with preset {@link Session}, and creates its associated 
   * {@link Dispatcher} with the given capacity.
   * 
   * @param capacity 
   *    the capacity of the associated {@link Dispatcher}.
   * @param session 
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  public DispatchTask2(int capacity, Session session, String name) {
    super(session, name);
    this.dispatcher = new Dispatcher(capacity, this);
  }


  @Override
  public final void run() {
    // Each run submits a new Invocation2 rather than reusing an earlier one.
    this.dispatcher.submit(new Invocation2(this));
  }
  
  
  @Override
  public final boolean invoke(int step, Trampoline invocation)
  throws E1, E2 {
    // Succeeds for the Invocation2 that run submits; a Trampoline of any other type throws
    // ClassCastException.
    return this.invoke(step, (Invocation2) invocation);
  }
  
  
  /**
   * Executes a step of the task's body.
   * 
   * @param step
   *    the step of the execution of this task. 
   * @param invocation
   *    the invocation context of this step.
   * @throws E1 
   *    when the task fails with the first exception type. 
   * @throws E2 
   *    when the task fails with the second exception type. 
   */
  public abstract boolean invoke(int step, Invocation2 invocation)
  throws E1, E2;
  
  
  /**
   * Static accessor so package code can reach the private dispatcher of a given task.
   */
  static Dispatcher getDispatcher(DispatchTask2<?,?> task) {
    return task.dispatcher;
  }
}
