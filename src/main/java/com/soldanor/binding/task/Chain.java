package com.soldanor.binding.task;

import com.soldanor.binding.Continuation;
import com.soldanor.binding.Result;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A call resumed in steps ({@link CallStep}) through a delegate {@link SessionTask}, and settled by the
 * first time notification ({@link OnceLongHandler}): the time becomes its result.
 */
final class Chain {

    private final SessionTask delegate;
    private volatile Result result;

    Chain(SessionTask delegate) {
        this.delegate = delegate;
    }

    static SessionTask getDelegate(Chain chain) {
        return chain.delegate;
    }

    static Result getResult(Chain chain) {
        return chain.result;
    }

    void settle(long time, AtomicReference reference, Continuation continuation) {
        reference.set(time);
        result = new Result(time);
        continuation.complete(result);
    }
}
