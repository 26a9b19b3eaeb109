package com.soldanor.cache;

/** The state of one thread, built from its {@link StateProvider}. */
final class ThreadState {

    final StateProvider source;

    private ThreadState(StateProvider source) {
        this.source = source;
    }

    static ThreadState create(StateProvider source) {
        return new ThreadState(source);
    }
}
