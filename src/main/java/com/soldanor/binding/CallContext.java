package com.soldanor.binding;

/** The context a call is made in, passed to its {@link Invoker}. */
public interface CallContext {
}
