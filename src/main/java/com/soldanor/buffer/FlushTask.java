/*
 * Timer task that, when it runs, sends the pending frame of the ThrottledSender it was made for.
 */
package com.soldanor.buffer;

import java.util.TimerTask;

class FlushTask extends TimerTask {
    final ThrottledSender owner;

    FlushTask(ThrottledSender owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ThrottledSender.sendDelayed(this.owner);
    }
}
