/*
 * Adapts an owner engine and an event sink to the dispatcher's update-listener interface. Updates
 * and flushes go straight to the sink, owner lookups go to the engine, and errors are logged
 * before the owner is shut down.
 */
package com.soldanor.buffer2;

import com.soldanor.core.EventSink;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.dispatch.UpdateListener;

class ListenerAdapter implements UpdateListener {

  final OwnerEngine owner;
  final boolean    enabled;
  final EventSink  sink;

  /**
   * Message text passed to the owner's logger with every error reported through onError.
   */
  private static final String errorTag;
  static {
    // decodes the obfuscated text in place
    char[] buf = "".toCharArray();
    int i = 0;
    while (i < buf.length) {
      int key;
      switch (i % 7) {
      case 0: key = 99; break;
      case 1: key = 104; break;
      case 2: key = 21; break;
      case 3: key = 98; break;
      case 4: key = 9; break;
      case 5: key = 105; break;
      default: key = 50;
      }
      buf[i] ^= 41 ^ key;
      i++;
    }
    errorTag = new String(buf).intern();
  }

  ListenerAdapter(OwnerEngine owner, boolean enabled, EventSink sink) {
    this.owner = owner;
    this.enabled = enabled;
    this.sink = sink;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public String getOwnerName() {
    return OwnerEngine.nameOf(owner);
  }

  @Override
  public void onUpdate(Snapshot event) {
    // Forwards every update with the sink's boolean flag set to false.
    sink.push(event, false);
  }

  @Override
  public void onFlush(boolean urgent) {
    sink.flush(urgent);
  }

  @Override
  public void onError(Throwable th) {
    // The error is logged before shutdown, so it is recorded even if shutdown fails; shutdown runs
    // while holding this adapter's monitor.
    owner.getLogger().error(errorTag, th);
    synchronized (this) {
      owner.shutdown();
    }
  }
}
