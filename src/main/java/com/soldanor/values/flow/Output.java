package com.soldanor.values.flow;

/** The output of a pool: it can be added into another output, or joined to a {@link Joint}. */
public interface Output extends Stream {
    void join(Output output);

    void join(Joint joint);
}
