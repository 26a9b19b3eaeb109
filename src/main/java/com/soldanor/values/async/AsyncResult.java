package com.soldanor.values.async;

import java.util.ArrayList;
import java.util.List;

/**
 * A named result that arrives later: a value of type T, or a failure (one of E1, E2, E3).
 * Listeners added after it arrived are called at once. On arrival the status listeners and the
 * success handler get the value (or the failure handler the failure), then the reply listeners
 * get the value (null on failure).
 */
public class AsyncResult<T, E1 extends Exception, E2 extends Exception, E3 extends Exception> {

    private final String name;
    private final List<Callback> statusListeners = new ArrayList<>();
    private final List<Callback> replyListeners = new ArrayList<>();
    private Callback successHandler;
    private Callback failureHandler;
    private boolean completed;
    private T result;
    private Exception failure;

    public AsyncResult(String name) {
        this.name = name;
    }

    public void setResult(T result) {
        complete(result, null);
    }

    /** The result failed with the given exception (an E1, E2 or E3). */
    public void setFailure(Exception failure) {
        complete(null, failure);
    }

    /** The failure the result ended with, or null. */
    public synchronized Exception getFailure() {
        return failure;
    }

    public void setSuccessHandler(Callback handler) {
        synchronized (this) {
            if (!completed) {
                successHandler = handler;
                return;
            }
        }
        if (failure == null) {
            handler.handle(result);
        }
    }

    public void setFailureHandler(Callback handler) {
        synchronized (this) {
            if (!completed) {
                failureHandler = handler;
                return;
            }
        }
        if (failure != null) {
            handler.handle(failure);
        }
    }

    public void addStatusListener(Callback listener) {
        synchronized (this) {
            if (!completed) {
                statusListeners.add(listener);
                return;
            }
        }
        if (failure == null) {
            listener.handle(result);
        }
    }

    public void addReplyListener(Callback listener) {
        synchronized (this) {
            if (!completed) {
                replyListeners.add(listener);
                return;
            }
        }
        listener.handle(result);
    }

    /** The work done on this result is over: its listeners are let go. */
    public synchronized void done() {
        statusListeners.clear();
        replyListeners.clear();
        successHandler = null;
        failureHandler = null;
    }

    private void complete(T value, Exception error) {
        List<Callback> status;
        List<Callback> replies;
        Callback handler;
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            result = value;
            failure = error;
            status = new ArrayList<>(statusListeners);
            replies = new ArrayList<>(replyListeners);
            handler = (error == null ? successHandler : failureHandler);
        }
        if (error == null) {
            for (Callback listener : status) {
                listener.handle(value);
            }
        }
        if (handler != null) {
            handler.handle(error == null ? value : error);
        }
        for (Callback listener : replies) {
            listener.handle(value);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
