package com.soldanor.values;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Named locks under a root: {@link #lock} takes the lock of a name, made on first use. */
public final class Locks {

    public static final Locks DEFAULT = new Locks();

    private final Map<String, ReentrantLock> locks = new HashMap<>();

    private Locks() {
    }

    public Locks getRoot() {
        return this;
    }

    public static Lock lock(Locks root, String name) {
        ReentrantLock lock;
        synchronized (root.locks) {
            lock = root.locks.computeIfAbsent(name, k -> new ReentrantLock());
        }
        lock.lock();
        return lock::unlock;
    }
}
