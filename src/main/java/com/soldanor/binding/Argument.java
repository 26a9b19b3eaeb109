package com.soldanor.binding;

/** An argument of a call, passed to its {@link Invoker}. */
public interface Argument {
}
