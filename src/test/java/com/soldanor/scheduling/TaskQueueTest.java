/*
 * Checks that TaskQueue hands out offered items first in, first out, and that take waits on an
 * empty queue until a later offer wakes it.
 */
package com.soldanor.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskQueueTest {

    @Test
    void handsOfferedTasksToTakersInOrderAndWakesAWaitingTaker() throws Exception {
        TaskQueue<String> queue = new TaskQueue<String>();
        queue.offer("a");
        queue.offer("b");
        assertEquals("a", queue.take());
        assertEquals("b", queue.take());

        ExecutorService taker = Executors.newSingleThreadExecutor();
        try {
            // The taker thread calls take on a now empty queue and waits.
            Future<String> waiting = taker.submit(queue::take);
            // The pause gives the taker time to block first, so the following offer exercises the
            // wake-up.
            Thread.sleep(100);
            queue.offer("c");
            assertEquals("c", waiting.get(5, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts the taker if it is still waiting.
            taker.shutdownNow();
        }
    }
}
