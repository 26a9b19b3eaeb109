/*
 * Exercises Scheduler in two ways. First, a ScheduledTask gives its next run time through
 * computeNextRun, is run at each deadline until it answers -1, and then gets onTerminated. Second,
 * plain BaseTasks are put on the scheduler's ready queue. The tests check that no run starts
 * before its deadline, and that a single worker runs tasks in enqueue order and logs a thrown
 * exception once through logback without stopping.
 */
package com.soldanor.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.soldanor.kernel.concurrent.BaseTask;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SchedulerTest {

    /** Runs at its deadline, then every 30 ms, three times in all. */
    static class Ticks extends ScheduledTask {
        /**
         * Lateness of each run in milliseconds against its deadline. A copy-on-write list is used
         * because runs happen on scheduler threads while the test thread reads the list.
         */
        final List<Long> late = new CopyOnWriteArrayList<>();
        final CountDownLatch terminated = new CountDownLatch(1);
        /**
         * Volatile because these are written in execute and read by computeNextRun and by the test
         * thread.
         */
        volatile long next;
        volatile int runs;

        Ticks(Scheduler scheduler, long first) {
            super(scheduler, false);
            next = first;
        }

        @Override
        public long computeNextRun() {
            // Deadlines are first, first+30 and first+60; after the third run, -1 ends the task.
            return runs < 3 ? next : -1;
        }

        @Override
        public void execute() {
            // Lateness is measured against next before next is advanced by 30.
            late.add(System.currentTimeMillis() - next);
            runs++;
            next += 30;
        }

        @Override
        public void onTerminated() {
            terminated.countDown();
        }
    }

    @Test
    void runsAScheduledTaskAtEachDeadlineAndTerminatesIt() throws Exception {
        Scheduler scheduler = new Scheduler("sched-test", 2);
        try {
            // The first deadline is 50 ms ahead, so the task is scheduled before that deadline
            // arrives.
            long first = System.currentTimeMillis() + 50;
            Ticks task = new Ticks(scheduler, first);
            task.schedule(first);
            // Waits at most 5 s; false here means onTerminated never ran.
            assertTrue(task.terminated.await(5, TimeUnit.SECONDS));
            assertEquals(3, task.runs);
            for (long late : task.late)
                assertTrue(late >= 0, "ran before its deadline");
        } finally {
            scheduler.shutdown();
        }
    }

    @Test
    void workerRunsTasksInOrderAndLogsAFailureWithoutDying() throws Exception {
        // The appender is attached to the com.soldanor.scheduling logger to capture the failure
        // logged by the worker.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.soldanor.scheduling")).addAppender(log);
        // With one worker, the three tasks must run on one thread in the order they were enqueued.
        Scheduler scheduler = new Scheduler("worker-test", 1);
        List<String> ran = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        try {
            for (String name : new String[] {"a", "fail", "b"}) {
                // Each task captures its name; "fail" throws before adding to ran, so only "a" and
                // "b" are recorded.
                Scheduler.readyQueue(scheduler).enqueue(new BaseTask(false) {
                    @Override
                    public void execute() {
                        threads.add(Thread.currentThread());
                        if (name.equals("fail"))
                            throw new IllegalStateException("boom");
                        ran.add(name);
                        if (name.equals("b"))
                            done.countDown();
                    }
                });
            }
            // b counting down shows the worker survived the exception thrown by the task before
            // it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(List.of("a", "b"), ran);
            assertEquals(1, threads.stream().distinct().count());
            // Exactly one event was logged, and it holds the "boom" exception.
            assertEquals(1, log.list.size());
            assertEquals("boom", log.list.get(0).getThrowableProxy().getMessage());
        } finally {
            scheduler.shutdown();
        }
    }
}
