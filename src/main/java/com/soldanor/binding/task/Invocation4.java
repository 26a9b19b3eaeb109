package com.soldanor.binding.task;

/** An invocation of a {@link DispatchTask4}: the step it is at. */
public final class Invocation4 extends Trampoline {

    final DispatchTask4<?,?,?,?> task;

    Invocation4(DispatchTask4<?,?,?,?> task) {
        this.task = task;
    }
}
