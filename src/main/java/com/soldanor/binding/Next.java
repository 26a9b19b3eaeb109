package com.soldanor.binding;

/** A step that resumes a call with a continuation. */
public interface Next {

    Result resume(Continuation continuation);

    void onFailure(Throwable thrown);
}
