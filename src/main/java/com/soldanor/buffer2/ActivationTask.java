/*
 * Adds a frequency-limit subscription to the owner's table and then activates the table, writing
 * the activation result into the first slot of a shared flag array so the caller can read it after
 * the task runs.
 */
package com.soldanor.buffer2;

class ActivationTask extends GuardedAction
{
    final FrequencyLimit subscription;
    final TableManager owner;
    /**
     * Acts as an out-parameter: run stores the boolean returned by activate(true) in index 0, so
     * the array must have at least one element.
     */
    final boolean[] flags;

    ActivationTask(final TableManager owner, final ActionContext context, final FrequencyLimit subscription, final boolean[] flags) {
        super(context);
        this.owner = owner;
        this.subscription = subscription;
        this.flags = flags;
    }

    @Override
    public void run() {
        // The subscription is added before activation, so activate already sees it in the table.
        TableManager.getTable(this.owner).add(this.subscription);
        this.flags[0] = TableManager.getTable(this.owner).activate(true);
    }
}
