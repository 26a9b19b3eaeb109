package com.soldanor.cache;

import com.soldanor.init.StartupGuard;

public class OverflowCache<B> extends SortedConcurrentQueue<B> {

    private volatile SortedConcurrentQueue<B> delegate = null;
    
    /**
     * while no delegate queue is set, the element is added to this (sorted) concurrent queue;
     * otherwise, the insert is routed to the delegate queue.
     */
    @Override
    public boolean offer(B who) {
        boolean b;
        if (delegate != null) {
            b = delegate.offer(who);
            assert b;
        }
        else {
            b = super.offer(who);
            assert b;
            if (delegate != null) { // race possibility taken into account below
                if (super.remove(who)) { // only one thread wins
                    b = delegate.offer(who);
                    assert b;
                }
            }
        }
        return b;
    }
    
    /**
     * polls this queue first; if it is empty, the poll is attempted on the delegate queue, if any.
     */
    @Override
    public B pollLast() {
        B b = super.pollLast();
        if (b != null) return b; // polled from this queue
        
        // otherwise, try the delegate
        if (delegate != null) {
            return delegate.pollLast();
        }
        else return null;
    }
    
    /**
     * polls the delegate queue first, if any; if nothing is found there, the poll is
     * attempted on this queue.
     */
    @Override
    public B pollFirst() {
        // if present, always prefer the delegate
        if (delegate != null) {
            B b = delegate.pollFirst();
            if (b != null) return b;
        }
        return super.pollFirst();
    }
    
    /**
     * looks the element up in the delegate queue first, if any, then in this queue
     */
    @Override
    public B lookup(B proto) {
        if (delegate != null) {
            B b = delegate.lookup(proto);
            if (b != null) return b;
        }
        return super.lookup(proto);
    }

    @Override
    public int size() {
        int k = super.size();
        if (delegate != null) {
            k += delegate.size();
        }
        return k;
    }
    
    // migration to the delegate
    
    private void migrate() {
        StartupGuard[] guards = CacheStats.getSentinel();
        for (B b = super.pollFirst(); b != null; b = super.pollFirst()) {
            delegate.offer(b);
            if (guards != null) break;
        }
    }
    
    // helper
    
    static SortedConcurrentQueue setDelegate(OverflowCache cache, SortedConcurrentQueue delegate) {
        cache.delegate = delegate;
        return delegate;
    }
    
    static void runMigration(OverflowCache cache) {
        cache.migrate();
    }
}
