package com.soldanor.values;

/** Something held that is given back with {@link #release()}. */
public interface Releasable {

    void release();
}
