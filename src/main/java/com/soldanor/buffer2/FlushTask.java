/*
 * Flushes the owner's scheduler while holding the monitor of the owner's registry object.
 */
package com.soldanor.buffer2;

class FlushTask implements Runnable
{
    final TableManager owner;

    FlushTask(final TableManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Holding the registry's monitor keeps the flush from overlapping other code that
        // synchronizes on the same registry.
        synchronized (TableManager.getRegistry(this.owner)) {
            TableManager.getScheduler(this.owner).flush();
        }
    }
}
