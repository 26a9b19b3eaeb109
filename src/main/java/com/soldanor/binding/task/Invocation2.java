package com.soldanor.binding.task;

/** An invocation of a {@link DispatchTask2}: the step it is at. */
public final class Invocation2 extends Trampoline {

    final DispatchTask2<?,?> task;

    Invocation2(DispatchTask2<?,?> task) {
        this.task = task;
    }
}
