package com.soldanor.protocol.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.p.text.Item;
import com.soldanor.p.text.Token;
import com.soldanor.subscription.ItemGroup;
import com.soldanor.subscription.ItemRef;
import com.soldanor.subscription.Table;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.values.Snapshot;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 1 (delivery): updates encoded by BatchEncoder reach the session's output through its worker. */
class UpdateLinesTest {

    @Test
    void updatesReachTheStream() throws Exception {
        TableSubscription table = new TableSubscription(1, "", Snapshot.of("MERGE"), Snapshot.of("s"),
                new String[] {"last"}, Snapshot.of("QUOTES"), new String[] {"item1"}, new int[] {0},
                new long[] {0}, null, new Context(new AdapterSetContext("DEMO", new MetadataProviderAdapter() { })));
        new Table(7, null).addItem(table);
        ItemRef ref = new ItemRef(new ItemGroup(table), 1, new Token(1));
        BatchEncoder encoder = new BatchEncoder();
        encoder.open(1000, 100);
        List<String> sent = new ArrayList<>();
        SessionWorker worker = new SessionWorker(new StreamSession(encoder, sent::add), Runnable::run);
        encoder.encodeUpdate(ref, new ArrayList<>(Arrays.asList(new Item("10"), new Item("09:00"))));
        encoder.encodeUpdate(ref, new ArrayList<>(Arrays.asList(new Item("11"), new Item("09:01"))));
        worker.flush();
        worker.sendText("PROBE\r\n");
        assertEquals(Arrays.asList("7,1|10|09:00\r\n7,1|11|09:01\r\n", "PROBE\r\n"), sent);
    }
}
