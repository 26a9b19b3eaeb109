package com.soldanor.util.text;

import com.soldanor.values.async.AsyncResult;
import com.soldanor.values.async.Callback;

/** A listener that works on behalf of the pending result it listens to (its context). */
public abstract class ContextTask extends Callback {

    protected ContextTask(Object context) {
        super(context);
    }

    public AsyncResult<?, ?, ?, ?> getContext() {
        return (AsyncResult<?, ?, ?, ?>) getSource();
    }
}
