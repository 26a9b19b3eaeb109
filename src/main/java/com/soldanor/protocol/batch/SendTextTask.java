/*
 * Runnable that, when run, sends its stored text through the sender StreamSession finds for the
 * owner's session.
 */
package com.soldanor.protocol.batch;

class SendTextTask implements Runnable {
  final SessionWorker owner;

  final String text;

  SendTextTask(SessionWorker owner, String text) {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public void run() {
    StreamSession.senderOf(owner.session).sendText(text);
  }
}
