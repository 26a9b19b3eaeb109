package com.soldanor.binding;

/** What an {@link Invoker} answers for a call. */
public interface Outcome {
}
