package com.soldanor.binding.task;

import com.soldanor.io.request.SendCallback;
import com.soldanor.session.bind.BufferedSink;
import com.soldanor.values.Session;

/**
 * An {@link IoTask} that has its request handled by a {@link BufferedSink}.
 */
public class StreamTask extends IoTask {
  
  
  private final BufferedSink source;
  /**
   * Fixed at construction and passed unchanged to every handleRequest call.
   */
  private final boolean forward;
  
  
  /**
   * Builds a task without a preset session.
   * 
   * @param source
   *    the source that handles the request.
   * @param forward
   *    the flag passed to the source when handling the request.
   */
  public StreamTask
  (BufferedSink source, boolean forward) {
    this.source = source;
    this.forward = forward;
  }
  
  
  /**
   * Builds a task with a preset session.
   * 
   * @param source
   *    the source that handles the request.
   * @param forward
   *    the flag passed to the source when handling the request.
   * @param session 
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  public StreamTask
  (BufferedSink source, boolean forward, Session session, String name) {
    super(session, name);
    this.source = source;
    this.forward = forward;
  }
  
  
  @Override
  final boolean process(SendCallback handler) {
    // Nothing is read from the source until process is called; the returned flag comes straight
    // from handleRequest.
    return this.source.handleRequest(this.forward, handler, null);
  }
}
