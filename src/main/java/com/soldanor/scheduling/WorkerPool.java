/*
 * Runs tasks on a fixed set of daemon threads that all take from one queue: enqueue wraps each
 * task in a SafeTaskRunner, and each worker loops taking and running entries until the scheduler
 * reports shutdown or stop interrupts it.
 */
package com.soldanor.scheduling;

import com.soldanor.kernel.concurrent.BaseTask;

/** Worker threads that take the tasks of their queue in order and run each through a {@link SafeTaskRunner}. */
class WorkerPool {
    final Scheduler executor;
    final String name;
    private final TaskQueue<Runnable> queue = new TaskQueue<>();
    private final Thread[] workers;

    WorkerPool(String name, Scheduler executor, int threads) {
        this.name = name;
        this.executor = executor;
        workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = new Thread(this::work, name + "-" + i);
            // Daemon threads do not keep the JVM alive, and they start here, so queued work can be
            // taken as soon as the constructor returns.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    void enqueue(BaseTask task) {
        queue.offer(new SafeTaskRunner(this, task));
    }

    void stop() {
        for (Thread worker : workers)
            worker.interrupt();
    }

    private void work() {
        try {
            while (!executor.isShutdown())
                queue.take().run();
        }
        catch (InterruptedException e) {
            // shut down
        }
    }
}
