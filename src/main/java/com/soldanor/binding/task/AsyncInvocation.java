package com.soldanor.binding.task;

import com.soldanor.binding.Completion;
import com.soldanor.binding.Continuation;
import com.soldanor.binding.Listener;
import com.soldanor.binding.Origin;
import com.soldanor.binding.Result;
import com.soldanor.values.session.Task;

/**
 * A call of a {@link GuardedInvoker}, run on the pool it was dispatched to; a failure goes to the
 * invoker's {@link ErrorSink} (when it is an Exception) and then to the continuation.
 */
final class AsyncInvocation implements Task, Completion {

    private final GuardedInvoker<?> invoker;
    private final Continuation continuation;
    private final Origin origin;
    private final Listener listener;
    private final Listener errorListener;
    private final Object[] args;

    AsyncInvocation(GuardedInvoker<?> invoker, Continuation continuation, Origin origin, Listener listener,
                    Listener errorListener, Object[] args) {
        this.invoker = invoker;
        this.continuation = continuation;
        this.origin = origin;
        this.listener = listener;
        this.errorListener = errorListener;
        this.args = args;
    }

    @Override
    public void start() {
        GuardedInvoker.invokeInner(invoker, origin, listener, errorListener, args, this);
    }

    @Override
    public void complete(Result result) {
        continuation.complete(result);
    }

    @Override
    public void fail(Throwable thrown) {
        ErrorSink<Exception> sink = GuardedInvoker.getCallback(invoker);
        if (sink != null && thrown instanceof Exception)
            sink.onError((Exception) thrown);
        GuardedInvoker.fail(invoker, continuation, thrown);
    }
}
