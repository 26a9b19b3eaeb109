/*
 * Runs tasks under an exclusive write lock while callers bracketed by acquire and drain hold a
 * shared read lock, with subclasses supplying the lock. enqueue runs a task immediately if it can
 * take the write lock, and otherwise appends it to a pending list. drain releases the caller's
 * read lock, then tries to take the write lock and run the pending tasks one at a time. The
 * pending list is guarded by this object's monitor, and acquire must be called before drain
 * because drain begins by unlocking a read.
 */
package com.soldanor.buffer2;

import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.TaskException;

import java.util.LinkedList;

abstract class TaskQueue
{
    static final boolean assertionsDisabled;
    /**
     * Created lazily on the first deferral, so it may be null; it is read and changed only while
     * holding this object's monitor.
     */
    private LinkedList<Task> pending;
    final Server server;

    private TaskQueue(final Server server) {
        this.server = server;
    }

    protected abstract void lockRead();

    protected abstract void unlockRead();

    protected abstract boolean tryLockWrite();

    protected abstract void unlockWrite();

    /**
     * Each acquire must be matched by exactly one later drain on the same thread, because drain is
     * what releases the read lock.
     */
    public void acquire() throws BridgeException {
        this.lockRead();
    }

    public void enqueue(final Task task) throws TaskException {
        // The failed tryLockWrite and the append happen under the monitor drain also uses, so a
        // deferred task cannot slip in between drain's emptiness check and its own attempt to take
        // the lock.
        synchronized (this) {
            if (!this.tryLockWrite()) {
                if (this.pending == null) {
                    this.pending = new LinkedList<Task>();
                }
                this.pending.add(task);
                return;
            }
        }
        // The task runs outside the monitor, so other threads can still call enqueue meanwhile;
        // their tryLockWrite fails and their tasks are deferred.
        try {
            task.execute();
        }
        finally {
            // Releases the write lock even when execute throws, and the exception still reaches
            // the caller.
            this.unlockWrite();
        }
    }

    public void drain() throws TaskException {
        final int[] counters = StreamState.getCounters();
        synchronized (this) {
            // The read lock taken by acquire has to be released first, because a thread holding
            // the read lock of a ReentrantReadWriteLock cannot also take the write lock.
            this.unlockRead();
            // With nothing pending, drain returns holding no lock.
            if (this.pending == null || this.pending.isEmpty()) {
                return;
            }
            // A false result means another reader or writer still holds the lock; the pending
            // tasks stay in the list and this call returns without running them.
            if (!this.tryLockWrite()) {
                return;
            }
        }
        while (true) {
            final Task task;
            synchronized (this) {
                // Releasing the write lock here, under the monitor, means an enqueue that fails to
                // get the lock cannot append after the list was last seen empty without a later
                // drain finding that task.
                if (this.pending == null || this.pending.isEmpty()) {
                    this.unlockWrite();
                    return;
                }
                task = this.pending.removeFirst();
                if (counters == null) {
                    this.unlockWrite();
                    return;
                }
            }
            try {
                // Each task runs outside the monitor, so enqueue calls can add to the list while
                // the write lock is held.
                task.execute();
            }
            catch (TaskException ex) {
                // A TaskException from a drained task becomes an AssertionError when assertions
                // are enabled for Server, and otherwise propagates to the caller.
                if (!TaskQueue.assertionsDisabled) {
                    throw new AssertionError();
                }
                throw ex;
            }
            catch (RuntimeException | Error ex) {
                // Runtime exceptions and errors are logged through the server context's logger,
                // and the loop then goes on to the next pending task.
                Server.getContext(this.server).getLogger().error(TaskQueue.constantText, ex);
            }
        }
    }

    TaskQueue(final Server server, final Placeholder marker) {
        this(server);
    }

    private static final String constantText;

    static {
        // Decodes the text constant when the class is loaded.
        final char[] chars = "".toCharArray();
        // Each character is XORed with 68 combined with a mask that cycles through seven values by
        // index % 7.
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 102;
                    break;
                case 4:
                    mask = 26;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (68 ^ mask));
            index++;
        }
        constantText = new String(chars).intern();
        // Taken from Server's assertion status, not TaskQueue's, so the check in drain follows
        // whether assertions are enabled for Server.
        assertionsDisabled = !Server.class.desiredAssertionStatus();
    }
}
