package com.soldanor.values;

/** A held lock, released by {@link #unlock()}. */
public interface Lock {
    void unlock();
}
