package com.soldanor.binding;

/** A {@link Task4} with two checked exceptions. */
public abstract class Task2<E1 extends Exception, E2 extends Exception> extends Task3<E1, E2, RuntimeException> {
}
