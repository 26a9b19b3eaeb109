/*
 * Checks that Startup hands resources to listeners asynchronously. A throwing listener is
 * dispatched first, then two recording listeners, whose calls must arrive in order on a separate
 * daemon thread.
 */
package com.soldanor.values;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void dispatchDeliversResourcesInOrderOnTheDaemonWorker() throws Exception {
        assertTrue(Startup.isReady());
        assertTrue(Startup.isEnabled());
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        Listener listener = (resource, number) ->
            got.add(new Object[] {resource, number, Thread.currentThread()});

        // This is dispatched before "a", so the test also requires that one listener's exception
        // does not stop later deliveries.
        Startup.dispatch("bad", (resource, number) -> {
            throw new IllegalStateException("listener failure");
        });
        Startup.dispatch("a", listener);
        Startup.dispatch("b", listener);

        // poll returns null if nothing arrives within five seconds, so a missing delivery fails as
        // a NullPointerException below rather than hanging the test.
        Object[] first = got.poll(5, TimeUnit.SECONDS);
        Object[] second = got.poll(5, TimeUnit.SECONDS);
        assertEquals("a", first[0]);
        assertEquals("b", second[0]);
        // The numbers must be consecutive: if "a" was delivered with 5, "b" must carry 6.
        assertEquals((Long) first[1] + 1, (long) (Long) second[1]);
        Thread worker = (Thread) first[2];
        assertNotSame(Thread.currentThread(), worker);
        assertTrue(worker.isDaemon());
    }
}
