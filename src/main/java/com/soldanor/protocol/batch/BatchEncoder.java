package com.soldanor.protocol.batch;

import com.soldanor.p.text.Separator;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.p.text.Item;
import com.soldanor.p.text.ReservedItem;
import com.soldanor.p.text.Token;
import com.soldanor.engine.Encoder;
import com.soldanor.engine.Request;
import com.soldanor.subscription.ItemRef;
import com.soldanor.engine.Context;
import com.soldanor.engine.FieldType;
import com.soldanor.values.LongMath;

import java.util.ArrayList;

public class BatchEncoder extends Encoder {
  private static final Separator COMMA = new Separator(',');

  private static final Separator PIPE = new Separator('|');

  private static final Separator COLON = new Separator(':');

  private static final Separator TYPE_N = new Separator('N');
  
  private static final Separator TYPE_ZERO = new Separator('0');
  
  private static final Separator TYPE_S = new Separator('S');

  private static final Token ITEM_OP;

  private static final Token FIELD_OP;

  private static final Token INDEXED_OP;

  static {
    // Decodes the operation tokens
    String[] decoded = new String[3];
    java.util.Arrays.fill(decoded, "");
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\u0002';
    int offset = -1;
    while (encodedLength > 0) {
      offset++;
      char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        switch (pos % 7) {
          case 0:
            mask = 7;
            break;
          case 1:
            mask = 19;
            break;
          case 2:
            mask = 120;
            break;
          case 3:
            mask = 79;
            break;
          case 4:
            mask = 110;
            break;
          case 5:
            mask = 126;
            break;
          default:
            mask = 96;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (56 ^ mask));
        pos++;
      } while (pos < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(offset);
    }
    ITEM_OP = new Token(decoded[2]);
    FIELD_OP = new Token(decoded[1]);
    INDEXED_OP = new Token(decoded[0]);
  }
  
  /**
   * Output buffer, to which batches, requests and contexts are transferred.
   */
  private MessageWriter outputBuffer;

  /**
   * Buffer of the current batch of headers and updates.
   */
  private MessageWriter batchBuffer;

  /**
   * Buffer for the loop-forced updates, allocated on first use.
   */
  private MessageWriter pendingBuffer;

  /**
   * Creates the buffers of the encoder.
   * @see Encoder#open(long, long)
   */
  @Override
  public void open(long currentSession, long currentTask) {
    super.open(currentSession, currentTask);
    outputBuffer = new MessageWriter(LongMath.nanosToInt(currentTask) + 10, true);
    pendingBuffer = null;
    batchBuffer = new MessageWriter(LongMath.nanosToInt(currentTask), true);
  }

  /**
   * Recreates the batch buffer, if it was released.
   * @see Encoder#resume(long, long)
   */
  @Override
  public void resume(long session, long task) {
    super.resume(session, task);
    if (batchBuffer == null) {
      batchBuffer = new MessageWriter(LongMath.nanosToInt(task), true);
    }
  }

  @Override
  public void close() {
    super.close();
    if (pendingBuffer != null) {
      pendingBuffer.release();
      pendingBuffer = null;
    }
    batchBuffer.release();
    batchBuffer = null;
  }

  /**
   * Clears all the buffers.
   * @see Encoder#reset()
   */
  @Override
  public void reset() {
    super.reset();
    outputBuffer.clear();
    if (pendingBuffer != null) {
      pendingBuffer.clear();
    }
    if (batchBuffer != null) {
      batchBuffer.clear();
    }
  }

  /**
   * Releases all the buffers.
   * @see Encoder#releaseBuffers()
   */
  @Override
  public void releaseBuffers() {
    super.releaseBuffers();
    outputBuffer.release();
    if (pendingBuffer != null) {
      pendingBuffer.release();
    }
    if (batchBuffer != null) {
      batchBuffer.release();
    }
  }

  @Override
  protected void addIndexedUpdate(ItemRef ref, ArrayList<Item> values, boolean isLoopForced, int pos) {
    boolean asserts = StreamSession.checkState();
    batchBuffer.clear();
    if (ref.getDescriptor().isLoopForced()) {
      if (pendingBuffer == null) {
        // Allocate the pending buffer on first use
        pendingBuffer = new MessageWriter(50, true);
        if (!asserts) {
          pendingBuffer.clear();
        }
      }
      else {
        pendingBuffer.clear();
      }
      writeIndexedHeader(ref, pos, pendingBuffer);
      writeRequest(ref, values, true, pendingBuffer, batchBuffer);
      if (asserts) {
        return;
      }
    }
    // Perform append of the update at loop position
    writeIndexedHeader(ref, pos, batchBuffer);
    writeRequest(ref, values, false, batchBuffer, null);
  }

  @Override
  protected void addUpdate(ItemRef ref, ArrayList<Item> values, boolean isLoopForced) {
    boolean asserts = StreamSession.checkMode();
    batchBuffer.clear();
    if (ref.getDescriptor().isLoopForced()) {
      if (pendingBuffer == null) {
        // Allocate the pending buffer on first use
        pendingBuffer = new MessageWriter(50, true);
        if (asserts) {
          pendingBuffer.clear();
        }
      }
      else {
        pendingBuffer.clear();
      }
      writeRequest(ref, values, true, pendingBuffer, batchBuffer);
      if (!asserts) {
        return;
      }
    }
    writeRequest(ref, values, false, batchBuffer, null);
  }

  @Override
  protected void addItemOp(ItemRef ref) {
    batchBuffer.clear();
    writeTaggedHeader(ref, batchBuffer);
  }
  
  @Override
  protected void addFieldOp(ItemRef ref) {
    batchBuffer.clear();
    writeSimpleHeader(ref, batchBuffer);
  }
  
  private static final void writeRequest(ItemRef ref, ArrayList<Item> values, boolean tagged, MessageWriter dest, MessageWriter fields) {
    boolean asserts = StreamSession.checkState();
    // Write schema
    dest.append(ref.getItemSchema());
    // Write keys
    Token fullKeys = ref.getItemKeys();
    if (fullKeys != null) {
      dest.appendSeparator(COMMA);
      dest.append(fullKeys);
    }
    dest.appendSeparator(COMMA);
    dest.append(ref.getKeys());
    if (tagged) {
      // Write the fields with detailed type information
      writeDetailedFields(ref, values, fields);
      // Write the size of the detailed fields
      dest.appendSeparator(COLON);
      dest.append(new Token(fields.size()));
      fields.append(Markers.END_OF_RECORD);
      if (asserts) {
        return;
      }
    }
    writeItems(ref, values, dest);
    // Write EOR
    dest.append(Markers.END_OF_RECORD);
  }

  private static final void writeItems(ItemRef ref, ArrayList<Item> values, MessageWriter dest) {
    boolean asserts = StreamSession.checkMode();
    for (int i = 0; i < values.size(); i++) {
      dest.appendSeparator(PIPE);
      Item item = values.get(i);
      assert !(item instanceof ReservedItem);
      // Write the item
      dest.appendItem(item);
      if (asserts) {
        break;
      }
    }
  }

  private static final void writeDetailedFields(ItemRef ref, ArrayList<Item> values, MessageWriter dest) {
    boolean asserts = StreamSession.checkMode();
    for (int i = 0; i < values.size(); i++) {
      dest.appendSeparator(PIPE);
      Item val = values.get(i);
      assert !(val instanceof ReservedItem);
      writeValue: {
        if (!ref.getDescriptor().isTyped(i)) {
          dest.appendSeparator(TYPE_S);
          // Add the size
          dest.append(new Token(val.getLength()));
          dest.appendSeparator(PIPE);
          // Add the value
          dest.appendItem(val);
          if (!asserts) {
            break writeValue;
          }
        }
        if (val != FieldType.SKIPPED) {
          if (val == FieldType.NULL_VALUE) {
            dest.appendSeparator(TYPE_N);
            if (!asserts) {
              break writeValue;
            }
          }
          if (val == FieldType.EMPTY_VALUE) {
            dest.appendSeparator(TYPE_ZERO);
            dest.appendSeparator(PIPE);
            if (!asserts) {
              break writeValue;
            }
          }
          byte[] content = val.getBytes();
          // Add the size
          dest.append(new Token(content.length));
          // Separator
          dest.appendSeparator(PIPE);
          // Add the value
          dest.appendBytes(content);
        }
      }
      if (asserts) {
        break;
      }
    }
  }

  private static final void writeIndexedHeader(ItemRef ref, int pos, MessageWriter dest) {
    // Adds general header.
    dest.append(ref.getItemSchema());
    Token fullKeys = ref.getItemKeys();
    if (fullKeys != null) {
      dest.appendSeparator(COMMA);
      dest.append(fullKeys);
    }
    dest.appendSeparator(COMMA);
    dest.append(ref.getKeys());
    dest.appendSeparator(COMMA);
    dest.append(INDEXED_OP);
    // Set the position for the loop
    dest.append(new Token(pos));
    dest.append(Markers.END_OF_RECORD);
  }

  private static final void writeTaggedHeader(ItemRef ref, MessageWriter dest) {
    // Adds general header.
    dest.append(ref.getItemSchema());
    Token fullKeys = ref.getItemKeys();
    if (fullKeys != null) {
      dest.appendSeparator(COMMA);
      dest.append(fullKeys);
    }
    dest.appendSeparator(COMMA);
    dest.append(ref.getKeys());
    dest.appendSeparator(COMMA);
    dest.append(ITEM_OP);
    dest.append(Markers.END_OF_RECORD);
  }

  private static final void writeSimpleHeader(ItemRef ref, MessageWriter dest) {
    // Adds general header.
    dest.append(ref.getItemSchema());
    // Assert item keys is null
    assert ref.getItemKeys() == null;
    dest.appendSeparator(COMMA);
    dest.append(ref.getKeys());
    dest.appendSeparator(COMMA);
    dest.append(FIELD_OP);
    dest.append(Markers.END_OF_RECORD);
  }

  /**
   * Returns whether the total size of the buffers is still below the limit.
   */
  @Override
  protected boolean hasRoom() {
    int count = outputBuffer.size() + batchBuffer.size();
    if (pendingBuffer != null) {
      count += pendingBuffer.size();
    }
    return count < LongMath.nanosToInt(getLimit());
  }

  @Override
  protected int flushBatch() {
    int flushed = 0;
    if (pendingBuffer != null && !pendingBuffer.isEmpty()) {
      // Transfer the pending updates into the output
      outputBuffer.appendAll(pendingBuffer);
      flushed += pendingBuffer.size();
    }
    // Transfer the batch into the output
    outputBuffer.appendAll(batchBuffer);
    flushed += batchBuffer.size();
    return flushed;
  }

  @Override
  protected void addRequest(Request r) {
    // Transfer the request into the output buffer
    outputBuffer.appendAll(r.getBuffer());
    outputBuffer.append(Markers.END_OF_RECORD);
  }

  @Override
  protected void addContext(Context c) {
    // Transfer the context bytes into the output buffer
    MessageWriter context = c.getBuffer();
    outputBuffer.appendAll(context);
  }

  @Override
  public MessageWriter getOutput() {
    return outputBuffer;
  }

  @Override
  public long getOutputSize() {
    return LongMath.nanosOf(outputBuffer.size());
  }

  @Override
  public boolean isEmpty() {
    assert super.isEmpty() == (outputBuffer.size() == 0);
    return outputBuffer.size() == 0;
  }
}
