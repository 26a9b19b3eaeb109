/*
 * Runnable that flushes the sender StreamSession looks up for its owner's session.
 */
package com.soldanor.protocol.batch;

class FlushTask implements Runnable {
  final SessionWorker owner;

  FlushTask(SessionWorker owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    StreamSession.senderOf(owner.session).flush();
  }
}
