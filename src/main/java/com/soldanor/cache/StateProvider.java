package com.soldanor.cache;

/** The source of the per-thread state built by {@link ThreadLocalState}. */
interface StateProvider {
}
