package com.soldanor.binding.task;

/** A task run step by step by a {@link Dispatcher}. */
interface Dispatchable {

    /** Runs one step; true when a next step follows at once. */
    boolean invoke(int step, Trampoline invocation) throws Exception;

    void onError(Exception failure);
}
