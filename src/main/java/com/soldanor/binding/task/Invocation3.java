package com.soldanor.binding.task;

/** An invocation of a {@link DispatchTask3}: the step it is at. */
public final class Invocation3 extends Trampoline {

    final DispatchTask3<?,?,?> task;

    Invocation3(DispatchTask3<?,?,?> task) {
        this.task = task;
    }
}
