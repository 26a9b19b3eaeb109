package com.soldanor.binding;

/** Receives the outcome of a bound call. */
public interface Completion {

    void complete(Result result);

    void fail(Throwable thrown);
}
