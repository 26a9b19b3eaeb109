/*
 * Checks that a task queue runs work at once until acquire is called, then holds later tasks until
 * drain, where a task that throws does not keep the ones after it from running.
 */
package com.soldanor.buffer2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soldanor.init.Logger;

class SerialTasksTest {

    @Test
    void tasksQueuedUnderTheReadLockRunOnDrainAndAFailureDoesNotStopTheRest() throws Exception {
        TaskQueue queue = new Server(Logger.getLogger("test")).tasks;
        List<String> ran = new ArrayList<>();
        queue.enqueue(() -> ran.add("now"));
        queue.acquire();
        queue.enqueue(() -> { throw new IllegalStateException("boom"); });
        queue.enqueue(() -> ran.add("later"));
        // Only the task enqueued before acquire has run so far.
        assertEquals(List.of("now"), ran);
        queue.drain();
        assertEquals(List.of("now", "later"), ran);
    }
}
