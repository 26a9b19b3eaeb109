package com.soldanor.binding;

/** A listener of a bound call, passed through to the call unchanged. */
public interface Listener {
}
