package com.soldanor.binding;

/** Makes a call with its context, two arguments, the other arguments and its owner. */
public interface Invoker {

    Outcome invoke(CallContext context, Argument first, Argument second, Object[] args, InvocationOwner owner);
}
