/*
 * Exercises DelayedTask in two ways. Once it is scheduled through the ErrorLogger singleton, where
 * the timer must call the handler's expire with the given key. Once it is run directly, where a
 * ConditionalExpiryHandler that refuses a key in canExpire must never see that key expired.
 */
package com.soldanor.values.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class DelayedTaskTest {

    @Test
    void timerFiresTheHandlersExpire() throws Exception {
        CountDownLatch expired = new CountDownLatch(1);
        // This is a thread-safe list because expire may be called from the timer's thread rather
        // than the test thread.
        List<Long> keys = new CopyOnWriteArrayList<>();
        ExpiryHandler handler = key -> {
            keys.add(key);
            expired.countDown();
        };
        // The latch waits up to five seconds for the timer's call, so the test does not depend on
        // exact timing.
        ErrorLogger.getInstance().schedule(new DelayedTask(handler, 7L, System.currentTimeMillis()), 20);
        assertTrue(expired.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(7L), keys);
    }

    @Test
    void conditionalHandlerThatRefusesDoesNotExpire() {
        List<Long> expired = new CopyOnWriteArrayList<>();
        ConditionalExpiryHandler handler = new ConditionalExpiryHandler() {
            @Override
            public boolean canExpire(long key) {
                return key != 3L;
            }

            @Override
            public void expire(long key) {
                expired.add(key);
            }
        };
        // run() is called directly, so no timer is involved. Key 3 is refused by canExpire and key
        // 4 passes, leaving only 4 recorded.
        new DelayedTask(handler, 3L, 0L).run();
        new DelayedTask(handler, 4L, 0L).run();
        assertEquals(List.of(4L), expired);
    }
}
