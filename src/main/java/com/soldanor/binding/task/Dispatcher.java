package com.soldanor.binding.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the invocations submitted for one task, at most {@code capacity} waiting: each one step
 * after step while the task asks for a next step. One thread at a time runs them; an invocation
 * submitted meanwhile (also from inside a running one) is run by that thread's loop.
 */
final class Dispatcher {

    private final BlockingQueue<Trampoline> waiting;
    private final Dispatchable task;
    private final AtomicBoolean draining = new AtomicBoolean();

    Dispatcher(int capacity, Dispatchable task) {
        this.waiting = new ArrayBlockingQueue<>(capacity);
        this.task = task;
    }

    void submit(Trampoline invocation) {
        if (!waiting.offer(invocation))
            throw new RejectedExecutionException("Dispatcher full");
        while (!waiting.isEmpty() && draining.compareAndSet(false, true)) {
            try {
                Trampoline next;
                while ((next = waiting.poll()) != null)
                    run(next);
            }
            finally {
                draining.set(false);
            }
        }
    }

    private void run(Trampoline invocation) {
        try {
            while (task.invoke(invocation.step, invocation))
                invocation.step++;
        }
        catch (Exception e) {
            task.onError(e);
        }
    }
}
