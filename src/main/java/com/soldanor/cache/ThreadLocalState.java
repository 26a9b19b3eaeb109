package com.soldanor.cache;

/**
 * Convenient class that provides per-thread state of type {@link ThreadState},
 * built from a {@link StateProvider}.
 */
class ThreadLocalState extends ThreadLocal
{
    final StateProvider source;

    ThreadLocalState (StateProvider states)
    {
        this.source = states;
    }

    @Override
    protected ThreadState initialValue ()
    {
        // Runs on a thread's first get, giving each thread its own state.
        return ThreadState.create (this.source);
    }
}
