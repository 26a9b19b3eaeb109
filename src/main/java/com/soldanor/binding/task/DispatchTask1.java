package com.soldanor.binding.task;

import com.soldanor.values.Session;

/**
 * An {@link ExceptionTask} that submits its steps to an associated {@link Dispatcher}.
 *
 * @param <E1>  the type of the checked exception that this task may throw.
 */

public abstract class DispatchTask1<E1 extends Exception>
extends ExceptionTask<E1> implements Dispatchable {
  
  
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
  public DispatchTask1(int capacity) {
    // This task reaches the dispatcher before subclass constructors have run, so subclass fields
    // are still unset if it is used right away.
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
  public DispatchTask1(int capacity, Session session, String name) {
    super(session, name);
    this.dispatcher = new Dispatcher(capacity, this);
  }


  @Override
  public final void run() {
    // A new Invocation1 is built on every run, so no invocation state carries over between runs.
    this.dispatcher.submit(new Invocation1(this));
  }
  
  
  @Override
  public final boolean invoke(int step, Trampoline invocation)
  throws E1 {
    // Succeeds for the Invocation1 that run submits; any other Trampoline type throws
    // ClassCastException.
    return this.invoke(step, (Invocation1) invocation);
  }
  
  
  /**
   * Executes a step of the task's body.
   * 
   * @param step
   *    the step of the execution of this task. 
   * @param invocation
   *    the invocation context of this step.
   * @throws E1 
   *    when the task fails. 
   */
  public abstract boolean invoke(int step, Invocation1 invocation)
  throws E1;
  
  
  /**
   * Static accessor so package code can reach the private dispatcher of a given task.
   */
  static Dispatcher getDispatcher(DispatchTask1<?> task) {
    return task.dispatcher;
  }
}
