package com.soldanor.net.selector;

import java.nio.channels.Selector;
import java.util.TimerTask;

/**
 * Wakes a selector loop at regular times, so that it checks its connections even when no
 * channel is ready; ends when the loop's selector is closed.
 */
class CleanupTask extends TimerTask {

    private final SelectorLoop loop;

    CleanupTask(SelectorLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        Selector selector = SelectorLoop.selectorOf(loop);
        if (selector.isOpen()) {
            selector.wakeup();
        } else {
            cancel();
        }
    }
}
