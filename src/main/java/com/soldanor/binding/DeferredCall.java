/*
 * Captures an Invoker call with its context, two single arguments, an argument array and an owner,
 * so that resolve() performs it later and returns its Outcome.
 */
package com.soldanor.binding;

/**
 * Invocation of an {@link Invoker} with captured arguments, performed on {@link #resolve()}.
 *
 */
class DeferredCall implements Pending {
    
    static final boolean assertionsDisabled = !CallOwner.class.desiredAssertionStatus();
    
    final Invoker factory;
    
    final CallContext context;
    
    final Argument firstArg;
    final Argument secondArg;
    final Object[] args;
    
    final CallOwner owner;
    
    DeferredCall(CallOwner owner, Invoker factory, CallContext context, Argument firstArg, Argument secondArg, Object[] args) {
        this.owner = owner;
        this.factory = factory;
        this.context = context;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.args = args;
    }

    @Override
    public Outcome resolve() {
        // When assertions are enabled for CallOwner, not for this class, resolving after the owner
        // is disposed throws AssertionError instead of invoking.
        if (!assertionsDisabled && CallOwner.isDisposed(this.owner)) {
            throw new AssertionError();
        }
        // The owner must be an InvocationOwner here, or the cast throws ClassCastException.
        return factory.invoke(context, firstArg, secondArg, args, (InvocationOwner) owner);
    }

}
