/*
 * Subscribes a shared UpdateObject through SubscriptionManager, acquires it by the returned key,
 * then releases it for a client session. It then polls until the stub DataAdapter has recorded
 * both prepare and unsubscribe. After that the object is closed and acquiring the key again throws
 * SubscriptionException.
 */
package com.soldanor.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.diagnostics.logging.LogContext;
import com.soldanor.engine.data.DataAdapter;
import com.soldanor.engine.requests.RequestHandle;
import com.soldanor.registry.Session;
import com.soldanor.registry.SharedService;
import com.soldanor.server.SubscriptionException;
import com.soldanor.server.objects.ClientSession;
import com.soldanor.server.objects.UpdateObject;
import com.soldanor.server.requests.ItemRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** A shared subscription: taken, released, closed after its delay and unsubscribed from its data adapter. */
class SubscriptionManagerTest {

    @Test
    void releasedSubscriptionIsClosedAndUnsubscribed() throws Exception {
        // Configures SharedService with a session and logger before the manager is obtained, as in
        // SharedServiceTest.
        SharedService.configure(new Session(), com.soldanor.init.Logger.getLogger("test"));
        List<String> calls = new CopyOnWriteArrayList<>();
        // The stub records calls in order; the list is copy-on-write because the unsubscribe
        // arrives later, after the release delay, while the test is polling it.
        DataAdapter adapter = new DataAdapter() {
            public void prepare(String[] items, String key, Map limits) {
                calls.add("prepare " + items[0]);
            }

            public void unsubscribe(String key) {
                calls.add("unsubscribe " + key);
            }
        };
        SubscriptionManager manager = SubscriptionManager.getInstance();
        // A single item, so the stub records "prepare item1".
        UpdateObject shared = new UpdateObject(null, adapter, new ItemRequest(new String[] {"item1"}, false));
        String key = manager.subscribe(shared, new RequestHandle(), Collections.emptyMap(), new LogContext("t"));
        // Acquiring by the key returns the very object that was subscribed.
        assertSame(shared, manager.acquire(key, new RequestHandle(), new LogContext("t")));

        manager.unsubscribe(key, new ClientSession(null, new ClientSession.Client("client"), "s1"));
        // Polls up to 50 times at 20 ms, about one second, and stops as soon as both calls are
        // recorded.
        for (int i = 0; i < 50 && calls.size() < 2; i++) {
            Thread.sleep(20);
        }
        // The adapter is unsubscribed with the same key that subscribe returned.
        assertEquals(List.of("prepare item1", "unsubscribe " + key), calls);
        assertTrue(shared.isClosed());
        assertThrows(SubscriptionException.class, () -> manager.acquire(key, new RequestHandle(), new LogContext("t")));
    }
}
