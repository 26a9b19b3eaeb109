package com.soldanor.binding.task;

import com.soldanor.io.request.SendCallback;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.values.Session;

/**
 * An {@link IoTask} that parses an amount of data from a byte array, 
 * using the provided {@link RequestInfo}.
 */
public class ByteArrayTask extends IoTask {
  
  
  private final RequestInfo codec;
  private final byte[] payload; 
  /**
   * Only the first length bytes of payload are parsed; the array is held by reference, so changes
   * made to it before run reach the parser.
   */
  private final int length;
  
  
  /**
   * Builds a task without a preset session.
   * 
   * @param codec
   *    the utility that parses the data.
   * @param payload
   *    the data to parse.
   * @param length
   *    the relevant length of data in the payload.
   */
  public ByteArrayTask
  (RequestInfo codec, byte[] payload, int length) {
    this.codec = codec;
    this.payload = payload;
    this.length = length;
  }
  
  
  /**
   * Builds a task with a preset session.
   * 
   * @param codec
   *    the utility that parses the data.
   * @param payload
   *    the data to parse.
   * @param length
   *    the relevant length of data in the payload.
   * @param session 
   *    the session to associate with this task.
   * @param name
   *    the name of the source entity.
   */
  public ByteArrayTask
  (RequestInfo codec, byte[] payload, int length, Session session, String name) {
    super(session, name);
    this.codec = codec;
    this.payload = payload;
    this.length = length;
  }
  
  
  @Override
  final boolean process(SendCallback receiver) {
    // The result of parse is returned unchanged as the result of process.
    return this.codec.parse(this.payload, this.length, receiver, null);
  }
}
