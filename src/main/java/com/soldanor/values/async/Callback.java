package com.soldanor.values.async;

/** A listener of an {@link AsyncResult} (its source): handles the value the result hands it. */
public abstract class Callback {

    private final Object source;

    protected Callback(Object source) {
        this.source = source;
    }

    protected Object getSource() {
        return source;
    }

    public abstract void handle(Object value);
}
