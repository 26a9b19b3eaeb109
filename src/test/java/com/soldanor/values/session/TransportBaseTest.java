/*
 * Builds two TransportBase pools from InitContext settings, with the metadata context receiving
 * the data pool. It checks that a task dispatched to either pool runs where
 * TransportBase.currentSession() returns that same pool. The finally block shuts both pools down
 * even when an assertion fails.
 */
package com.soldanor.values.session;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.init.Defaults;
import com.soldanor.init.LogLevel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TransportBaseTest {

    @Test
    void eachPoolRunsADispatchedTaskOnItsOwnThread() throws Exception {
        InitContext data = new InitContext("data", LogLevel.ERROR, false, true, null);
        TransportBase dataPool = TransportBase.create(data, 2, 1, 10L, null, null, Defaults.of("data"));
        // The last argument is the data pool, so that pool has to be created first.
        InitContext metadata = new InitContext("metadata", LogLevel.ERROR, true, false, dataPool);
        TransportBase metadataPool = TransportBase.create(metadata, 1, 1, null, null, null, Defaults.of("metadata"));
        try {
            for (TransportBase pool : new TransportBase[] {dataPool, metadataPool}) {
                CompletableFuture<TransportBase> ranOn = new CompletableFuture<>();
                // currentSession() is read inside the task, on the pool's thread; read here on the
                // test thread it would not show which pool ran the task.
                pool.dispatch(() -> ranOn.complete(TransportBase.currentSession()));
                // This waits at most five seconds, and a task that never runs fails with
                // TimeoutException.
                assertSame(pool, ranOn.get(5, TimeUnit.SECONDS));
            }
            assertNotSame(dataPool, metadataPool);
            assertTrue(dataPool.isRunning());
        } finally {
            dataPool.shutdown();
            metadataPool.shutdown();
        }
    }
}
