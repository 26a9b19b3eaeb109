package com.soldanor.binding.task;

/** Attached to a continuation by a {@link CallStep}; when run, marks the step as done. */
final class Cleanup implements Runnable {

    private final CallStep step;

    Cleanup(CallStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.fired.set(true);
    }
}
