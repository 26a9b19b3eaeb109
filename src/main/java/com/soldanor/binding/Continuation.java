package com.soldanor.binding;

/** The completion of a call that resumes its caller; cleanups attached to it go with it. */
public interface Continuation extends Completion {

    void attach(Object cleanup);
}
