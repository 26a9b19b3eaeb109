package com.soldanor.binding;

/** A {@link Task4} with three checked exceptions. */
public abstract class Task3<E1 extends Exception, E2 extends Exception, E3 extends Exception>
        extends Task4<E1, E2, E3, RuntimeException> {
}
