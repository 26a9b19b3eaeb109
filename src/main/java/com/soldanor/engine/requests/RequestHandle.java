package com.soldanor.engine.requests;

/** A client request's hold on a shared subscription: bound to the subscription's binding. */
public class RequestHandle {

    private volatile Object binding;

    public void bind(Object binding) {
        this.binding = binding;
    }

    public Object getBinding() {
        return binding;
    }
}
