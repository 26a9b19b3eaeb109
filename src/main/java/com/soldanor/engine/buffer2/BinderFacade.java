package com.soldanor.engine.buffer2;

/** What a session's previous stream connection left: the position its client had been sent up to. */
public class BinderFacade {

    public final long position;

    public BinderFacade(long position) {
        this.position = position;
    }
}
