/*
 * Tests GuardedInvoker on a concurrent pool from TransportBase.create: a throwing call runs on a
 * pool thread, returns Result.PENDING at once, fails the continuation with the thrown exception
 * and hands it to the sink just once; with no sink, a successful call completes with its value and
 * runs once.
 */
package com.soldanor.binding.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.soldanor.binding.Continuation;
import com.soldanor.binding.Result;
import com.soldanor.init.Defaults;
import com.soldanor.init.LogLevel;
import com.soldanor.values.InvokeMode;
import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.TransportBase;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class GuardedInvokerTest {

    /** Completes a future with the call's outcome. */
    static final class Done extends CompletableFuture<Object> implements Continuation {
        /**
         * Done maps the Continuation callbacks onto the future so the test can wait on it with a
         * timeout.
         */
        public void complete(Result result) { complete((Object) result.value); }
        public void fail(Throwable thrown) { completeExceptionally(thrown); }
        public void attach(Object cleanup) { }
    }

    @Test
    void runsOnThePoolAndReportsAFailureToTheSinkOnce() throws Exception {
        TransportBase pool = TransportBase.create(new InitContext("mutations", LogLevel.ERROR, false, true, null),
                2, 1, 10L, null, null, Defaults.of("mutations"));
        try {
            List<TransportBase> ranOn = new CopyOnWriteArrayList<>();
            List<Exception> sunk = new CopyOnWriteArrayList<>();
            IllegalStateException boom = new IllegalStateException("boom");
            GuardedInvoker<Exception> invoker = new GuardedInvoker<>(pool, sunk::add, InvokeMode.DEFAULT, "t");
            Done done = new Done();
            Result r = invoker.perform((l, e, a) -> {
                // currentSession gives the pool of the running thread, so this records which pool
                // ran the call.
                ranOn.add(TransportBase.currentSession());
                throw boom;
            }, null, null, new Object[] {done}, done);
            assertSame(Result.PENDING, r);
            // handle turns the outcome into its throwable, so get returns the exception itself,
            // not one wrapped in an ExecutionException.
            assertSame(boom, done.handle((v, t) -> t).get(5, TimeUnit.SECONDS));
            assertEquals(List.of(pool), ranOn);
            assertEquals(List.of(boom), sunk);
        } finally {
            // Shutting down in finally releases the pool even when an assertion fails.
            pool.shutdown();
        }
    }

    @Test
    void withoutASinkTheCallRunsOnce() throws Exception {
        TransportBase pool = TransportBase.create(new InitContext("silent", null, false, true, null),
                2, 1, 10L, null, null, Defaults.of("silent"));
        try {
            AtomicInteger runs = new AtomicInteger();
            Done done = new Done();
            new GuardedInvoker<Exception>(pool, null).perform((l, e, a) -> new Result(runs.incrementAndGet()),
                    null, null, new Object[] {done}, done);
            assertEquals(1, done.get(5, TimeUnit.SECONDS));
            // The pause leaves time for any second run to happen before the count is checked.
            Thread.sleep(200);
            assertEquals(1, runs.get());
        } finally {
            pool.shutdown();
        }
    }
}
