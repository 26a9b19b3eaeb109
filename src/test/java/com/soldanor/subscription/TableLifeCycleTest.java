/*
 * Activates a DISTINCT subscription for one item and walks its Table through its states. It also
 * takes the first Subscription of the table's item through two snapshot ends, processing and
 * detach, then reads the TableInfo and statistics reported afterwards. It reuses the stub response
 * from SubscribeRequestTest.
 */
package com.soldanor.subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.dispatch.SnapshotEnd;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.interfaces.metadata.SubscriptionStatistics;
import com.soldanor.interfaces.metadata.TableInfo;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.request.SubscriptionRequest;
import com.soldanor.request.SubscribeRequestTest;
import com.soldanor.values.Snapshot;
import org.junit.jupiter.api.Test;

/** Job 5: table states, unsubscribe, and the statistics the metadata adapter is told. */
class TableLifeCycleTest {

    @Test
    void statesUnsubscribeAndTableInfos() throws Exception {
        ItemDescriptor session = new ItemDescriptor("user", new ItemPolicy("S1", true, false),
                new AdapterSetContext("DEMO", new MetadataProviderAdapter() { }));
        SubscriptionRequest request = SubscriptionRequest.create(session.getMetadata(), 4, Snapshot.of("DISTINCT"),
                Snapshot.of("NEWS"), new String[] {"a"}, new int[] {0}, new long[] {0}, Snapshot.of("title"),
                new String[] {"title"}, null, null, false, false, null, null, null, false, null);
        request.activate(SubscribeRequestTest.responseForTests(), session, "a", null, () -> false);
        Table table = request.itemIterator().next();
        // A table fresh from activate starts stopped.
        assertTrue(table.isStopped());
        table.setAlias("t4");
        // Setting state 1 and waiting for it makes the table active; clearing the alias afterwards
        // leaves it pending.
        table.setState(1);
        table.awaitState();
        assertTrue(table.isActive());
        table.clearAlias();
        assertTrue(table.isPending());

        TableSubscription item = table.getSingleItem();
        Subscription delivery = item.getStatistics()[0];
        // Two snapshot ends, numbered 1 and 2, are sent before processing with Long.MAX_VALUE as
        // the limit.
        delivery.sendSnapshot(new SnapshotEnd(null, 1, null), false, session, null, e -> { });
        delivery.sendSnapshot(new SnapshotEnd(null, 2, null), false, session, null, e -> { });
        delivery.process(Long.MAX_VALUE, e -> { });
        // A CountingDelegate built with the counts 5, 4 and 1 reports 5 as its sent count.
        CountingDelegate carried = new CountingDelegate(delivery.getOwner(), delivery, new Counts(5, 4, 1));
        assertEquals(5, carried.getSentCount());

        // Detaching the request ends the table's item.
        request.detach(session);
        assertTrue(item.isEnded());
        TableInfo info = table.getTableInfos(true, null, null)[0];
        // The window index 4 passed to create is reported back in the table info.
        assertEquals(4, info.getWinIndex());
        assertEquals("a", info.getSubscribedItems()[0]);
        SubscriptionStatistics stats = info.getSubscriptionStatistics()[0];
        // After the two snapshot ends and processing above, the statistics report one total and
        // one lost, and the delivery is no longer enabled.
        assertEquals(1, stats.getTotal());
        assertEquals(1, stats.getLost());
        assertFalse(delivery.isEnabled());
    }
}
