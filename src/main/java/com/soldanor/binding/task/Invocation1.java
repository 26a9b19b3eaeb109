package com.soldanor.binding.task;

/** An invocation of a {@link DispatchTask1}: the step it is at. */
public final class Invocation1 extends Trampoline {

    final DispatchTask1<?> task;

    Invocation1(DispatchTask1<?> task) {
        this.task = task;
    }
}
