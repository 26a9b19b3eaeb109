/*
 * Payload base with a one-way finished flag set by markFinished, separate from the isComplete test
 * that subclasses define.
 */
package com.soldanor.buffer;

public abstract class CompletableResult extends Payload {
    private boolean finished = false;

    public abstract boolean isComplete();

    public void markFinished() {
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }
}
