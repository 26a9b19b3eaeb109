package com.soldanor.binding;

/**
 * A call interceptor: {@link #perform} may take a bound call over (for instance to run it on a
 * pool) and {@link #runWith} runs the call and hands its outcome to a {@link Completion}.
 */
public abstract class Task {

    /**
     * Takes the call over, or returns {@code null} when the caller should run it itself.
     */
    protected abstract Result perform(Origin origin, Listener listener, Listener errorListener, Object[] args, Continuation continuation);

    /** Whether a call taken over completes later, through its continuation. */
    protected boolean isAsync() {
        return false;
    }

    /** What {@link #perform} answers for a call it took over. */
    protected Result result() {
        return isAsync() ? Result.PENDING : null;
    }

    /** Runs the call and completes the given completion with its result or failure. */
    protected void runWith(Origin origin, Listener listener, Listener errorListener, Object[] args, Completion completion) {
        Result result;
        try {
            result = origin.call(listener, errorListener, args);
        }
        catch (Throwable thrown) {
            reportFailure(completion, thrown);
            return;
        }
        completion.complete(result);
    }

    protected void reportFailure(Completion completion, Throwable thrown) {
        completion.fail(thrown);
    }
}
