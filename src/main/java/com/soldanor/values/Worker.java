package com.soldanor.values;

import com.soldanor.init.Logger;

/**
 * The daemon thread that delivers {@link Startup}'s dispatched events to their listeners, one
 * at a time, in order.
 */
final class Worker extends Thread {

  private static final Logger log = Logger.getLogger(Worker.class.getName());

  Worker(String name) {
    super(name);
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      while (true) {
        DispatchEvent e = (DispatchEvent) Startup.getListeners().take();
        try {
          e.deliver();
        } catch (RuntimeException ex) {
          log.error("Listener failed on a dispatched event", ex);
        }
      }
    } catch (InterruptedException ex) {
      // asked to stop
    }
  }
}
