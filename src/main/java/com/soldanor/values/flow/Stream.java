package com.soldanor.values.flow;

/** Something a pool's counts flow out of (see {@link Output}). */
public interface Stream {
}
