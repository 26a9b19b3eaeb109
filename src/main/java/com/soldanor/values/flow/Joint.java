package com.soldanor.values.flow;

/** A junction that outputs are joined to. */
public interface Joint {
    void join(Output output);
}
