package com.soldanor.binding;

/** The owner of a call; a disposed owner takes no more calls. */
public class CallOwner {

    private volatile boolean disposed;

    public void dispose() {
        disposed = true;
    }

    static boolean isDisposed(CallOwner owner) {
        return owner.disposed;
    }
}
