package com.soldanor.buffer2;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Supplies the locking hooks of TaskQueue from one ReentrantReadWriteLock: readers block until
 * they get the shared lock, and writers only try once without waiting.
 */
class FairLockTaskQueue extends TaskQueue {
    private final ReentrantReadWriteLock lock;
    final Server server;

    private FairLockTaskQueue(final Server server) {
        super(server, null);
        // The true argument selects the fair ordering policy, so threads that block on the read
        // lock are granted it roughly in arrival order.
        this.lock = new ReentrantReadWriteLock(true);
        this.server = server;
    }

    @Override
    protected void lockRead() {
        this.lock.readLock().lock();
    }

    @Override
    protected void unlockRead() {
        this.lock.readLock().unlock();
    }

    @Override
    protected boolean tryLockWrite() {
        // tryLock returns false at once if any reader or writer holds the lock, and it does not
        // honour the fairness setting; TaskQueue treats false as a signal to defer the task.
        return this.lock.writeLock().tryLock();
    }

    @Override
    protected void unlockWrite() {
        this.lock.writeLock().unlock();
    }

    FairLockTaskQueue(final Server server, final Placeholder marker) {
        this(server);
    }
}
