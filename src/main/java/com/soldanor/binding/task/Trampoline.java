package com.soldanor.binding.task;

/**
 * The state of one invocation of a stepped task (its current step), and a per-thread mark
 * telling whether the thread is already inside a callback (only the outermost one clears it).
 */
abstract class Trampoline {

    private static final ThreadLocal<Boolean> inside = ThreadLocal.withInitial(() -> false);

    int step;

    /** Marks the thread as inside a callback; true if it already was. */
    static boolean enterCallback() {
        boolean was = inside.get();
        inside.set(true);
        return was;
    }

    /** Clears the mark when {@code outer} (the caller was the one that set it). */
    static void leave(boolean outer) {
        if (outer)
            inside.set(false);
    }
}
