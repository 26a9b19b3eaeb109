package com.soldanor.binding;

/** A {@link CallOwner} that an {@link Invoker} makes calls for. */
public class InvocationOwner extends CallOwner {
}
