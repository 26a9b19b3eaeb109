package com.soldanor.binding;

/** The bound call itself, as a {@link Task} runs it. */
public interface Origin {

    Result call(Listener listener, Listener errorListener, Object[] args) throws Throwable;
}
