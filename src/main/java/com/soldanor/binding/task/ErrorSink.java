package com.soldanor.binding.task;

/** Told of the failure of a call run by a {@link GuardedInvoker}. */
@FunctionalInterface
public interface ErrorSink<T extends Exception> {

    void onError(T failure);
}
