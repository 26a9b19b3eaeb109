/*
 * Drives a table subscription and a throttled delivery for one item. The metadata adapter allows a
 * buffer of 10 and a frequency of 1.0, so the requested 50 and 4.0 are cut to those values. Then
 * three updates pass to the delivery, and on drain they are conflated into the last one; the other
 * two are counted as lost and, after activity, as skipped.
 */
package com.soldanor.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldanor.connection.Logger;
import com.soldanor.dispatch.ItemState;
import com.soldanor.dispatch.ItemSnapshot;
import com.soldanor.engine.UpdateSink;
import com.soldanor.engine.subscription.ItemInfo;
import com.soldanor.engine.subscription.SubscribedItem;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.p.text.Token;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.values.Snapshot;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** Job 4: limits from the metadata adapter, and conflation with lost counts in one item's delivery. */
class ThrottledSubscriptionTest {

    @Test
    void limitsConflationAndLostCounts() throws Exception {
        Logger log = Logger.getFactory("test").getLogger(null);
        // The adapter ignores user, item and session and grants the same limits for every item.
        AdapterSetContext set = new AdapterSetContext("DEMO", new MetadataProviderAdapter() {
            @Override
            public int getAllowedBufferSize(String user, String item, String sessionId) {
                return 10;
            }

            @Override
            public double getAllowedMaxItemFrequency(String user, String item) {
                return 1.0;
            }
        });
        ItemDescriptor session = new ItemDescriptor("user", new ItemPolicy("S1", true, false), set);
        TableSubscription table = new TableSubscription(1, "", Snapshot.of("MERGE"), Snapshot.of("last"),
                new String[] {"last"}, Snapshot.of("QUOTES"), new String[] {"item1"}, new int[] {0}, new long[] {0},
                null, new Context(set));
        // The requested buffer of 50 is expected to be cut to the adapter's 10.
        table.applyCommandLimits(session, 50, null, log);
        // A requested 4.0 updates per second is cut to the allowed 1.0, which shows up below as a
        // minimum period of 1000 milliseconds.
        table.applyFrequency(session, 4.0, null, log);
        assertEquals(10, table.getItems()[0].getBufferSize());
        assertEquals(1000, table.getItems()[0].getMinPeriod());

        // The item info carries the same period of 1000 in MERGE mode, and the delivery starts at
        // time 0.
        ThrottledSubscription delivery = new ThrottledSubscription(new SubscribedItem(1, new ItemInfo("item1", 1000,
                Mode.MERGE)), 0, new Token(1), true, true);
        delivery.attach(null, log);
        delivery.setStartTime(0);
        ItemState item = new ItemState("item1");
        // Three updates, with last set to 1, 2 and 3, are passed one after another with no drain
        // in between.
        for (int i = 1; i <= 3; i++) {
            delivery.processUpdate(ItemSnapshot.createFromMap(null, Collections.singletonMap("last", "" + i), item,
                    i, false, Mode.MERGE), false, session, null, log);
        }
        UpdateSink sink = new UpdateSink();
        delivery.drain(sink);
        // Only one update is delivered, the newest value 3, and the two it replaced are reported
        // as lost.
        assertEquals(1, sink.buffer.size());
        assertEquals("3", sink.buffer.get(0).getField("last").asString());
        assertEquals(2, sink.getLost());
        // After onActivity, the counters show one update sent and the two conflated ones skipped.
        delivery.onActivity(true);
        assertEquals(1, delivery.getSentCount());
        assertEquals(2, delivery.getSkippedCount());
    }
}
