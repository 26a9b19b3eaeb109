package com.soldanor.binding.task;

import com.soldanor.values.Session;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

/**
 * A {@link BaseTask} that completes when a {@link CompletableFuture}
 * completes, either normally or exceptionally.
 *
 * @param <T>  the type of the result asynchronously computed.
 */
public class FutureTask<T> extends BaseTask {
  
  
  private CompletableFuture<T> future;
  
  
  /**
   * Builds a task without a preset session.
   * 
   * @see #FutureTask(CompletableFuture, Session, String)
   */
  public FutureTask
  (CompletableFuture<T> future) {
    // Only the constructors assign the future, although the field is not final.
    this.future = future;
  }
  
  
  /**
   * Builds the task with a preset session.
   *  
   * @param future 
   *    the {@link CompletableFuture} whose completion completes this task.
   * @param session 
   *    the session to associate with this task.
   * @param name 
   *    the name of the source entity, or {@code null}. 
   */
  public FutureTask
  (CompletableFuture<T> future, Session session, String name) {
    super(session, name);
    this.future = future;
  }
  
  
  /**
   * Captures this task; it is shared by every call to run.
   */
  private BiFunction<T, Throwable, Void> handler = 
  (result,thrown) -> {
    // On normal completion thrown is null; the computed result itself is never forwarded.
    if(thrown != null) {
      onThrowable(thrown);
      return null;
    }
    
    onSuccess();
    
    return null;
  };

  
  @Override
  public final void run() {
    // handle may run the handler at once on this thread when the future has already completed; its
    // own returned future is discarded.
    this.future.handle(this.handler);
  }
}
