package com.soldanor.cache;

/** The sorted queue of an unlimited {@link WrappingCache}: a {@link SortedConcurrentQueue}. */
class UnboundedQueue<B> extends SortedConcurrentQueue<B> {
}
