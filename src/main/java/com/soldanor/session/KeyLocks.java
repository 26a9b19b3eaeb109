/*
 * Hands out one ReentrantLock per key and counts its users, so both map entries are dropped once
 * the last user unlocks.
 */
package com.soldanor.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** One lock per key, made while someone holds or waits for it. */
final class KeyLocks {

    private static final Map<String, ReentrantLock> locks = new HashMap<>();
    private static final Map<String, Integer> users = new HashMap<>();

    private KeyLocks() {
    }

    static void lock(String key) {
        ReentrantLock lock;
        synchronized (locks) {
            lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
            users.merge(key, 1, Integer::sum);
        }
        // Taken outside the map's monitor so that a waiter does not block other keys; the user
        // count, added first, keeps the entry alive while it waits.
        lock.lock();
    }

    static void unlock(String key) {
        synchronized (locks) {
            locks.get(key).unlock();
            if (users.merge(key, -1, Integer::sum) == 0) {
                users.remove(key);
                locks.remove(key);
            }
        }
    }
}
