package com.soldanor.kext;

/**
 * Runs an extension's tasks on a pool of threads; tasks given the same sequence key run one
 * at a time, in the order given.
 */
public interface KextMultiplexer<S> {

    void execute(S sequence, Runnable task);
}
