package com.soldanor.binding.task;

import com.soldanor.values.Session;

/**
 * An {@link AsyncTask3} that submits its steps to an associated {@link Dispatcher}.
 *
 * @param <E1>  the type of the first checked exception that this task may throw.
 * @param <E2>  the type of the second checked exception that this task may throw.
 * @param <E3>  the type of the third checked exception that this task may throw.
 */

public abstract class DispatchTask3<E1 extends Exception, E2 extends Exception, 
E3 extends Exception>
extends AsyncTask3<E1,E2,E3> implements Dispatchable {
  
  
  /**
   * Assigned once per task in the constructor; run always submits to this same dispatcher.
   */
  private final Dispatcher dispatcher;
  
  
  /**
   * Builds a new task, and creates its associated {@link Dispatcher} with
   * the given capacity.
   * 
   * @param capacity 
   *    the capacity of the associated {@link Dispatcher}.
   */
  public DispatchTask3(int capacity) {
    // This task reaches the dispatcher before subclass constructors have run, so subclass fields
    // are still unset if the dispatcher uses it right away.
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
  public DispatchTask3(int capacity, Session session, String name) {
    super(session, name);
    this.dispatcher = new Dispatcher(capacity, this);
  }

  
  @Override
  public final void run() {
    // A new Invocation3 is built on every run, so no invocation state carries over between runs.
    this.dispatcher.submit(new Invocation3(this));
  }
  
  
  @Override
  public final boolean invoke(int step, Trampoline invocation)
  throws E1, E2, E3 {
    // Succeeds for the Invocation3 that run submits; any other Trampoline type throws
    // ClassCastException.
    return this.invoke(step, (Invocation3) invocation);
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
   * @throws E3 
   *    when the task fails with the third exception type. 
   */
  public abstract boolean invoke(int step, Invocation3 invocation)
  throws E1, E2, E3;
  
  
  /**
   * Static accessor so package code can reach the private dispatcher of a given task.
   */
  static Dispatcher getDispatcher(DispatchTask3<?,?,?> task) {
    return task.dispatcher;
  }
}
