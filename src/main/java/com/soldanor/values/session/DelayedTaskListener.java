package com.soldanor.values.session;

/** Told when a {@link DelayedTask} runs: how long after its start, and at what time. */
interface DelayedTaskListener {
    void onTaskRun(long elapsedMillis, long nowMillis, DelayedTask task);
}
