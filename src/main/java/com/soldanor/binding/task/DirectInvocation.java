package com.soldanor.binding.task;

import com.soldanor.binding.Continuation;
import com.soldanor.binding.Listener;
import com.soldanor.binding.Origin;
import com.soldanor.values.session.Task;

/** A call of a {@link SessionTask}, run on the pool it was dispatched to. */
final class DirectInvocation implements Task {

    private final SessionTask task;
    /** True when the pool does not queue it (it runs as soon as it is dispatched). */
    final boolean direct;
    private final Origin origin;
    private final Listener listener;
    private final Listener errorListener;
    private final Object[] args;
    private final Continuation continuation;

    DirectInvocation(SessionTask task, boolean direct, Origin origin, Listener listener, Listener errorListener,
                     Object[] args, Continuation continuation) {
        this.task = task;
        this.direct = direct;
        this.origin = origin;
        this.listener = listener;
        this.errorListener = errorListener;
        this.args = args;
        this.continuation = continuation;
    }

    @Override
    public void start() {
        SessionTask.invokeTask(task, origin, listener, errorListener, args, continuation);
    }
}
