package com.soldanor.protocol.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.soldanor.core.FieldType;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.p.text.Item;
import com.soldanor.p.text.ReservedItem;
import com.soldanor.p.text.Token;
import com.soldanor.subscription.ItemGroup;
import com.soldanor.subscription.ItemRef;
import com.soldanor.subscription.Table;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.values.Snapshot;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Job 6: setup, items, subscribe and unsubscribe lines for the peer; unchanged runs shortened. */
class SubscriptionLinesTest {

    @Test
    void commandLines() throws Exception {
        TableSubscription table = new TableSubscription(1, "", Snapshot.of("MERGE"), Snapshot.of("s"),
                new String[] {"a", "b"}, Snapshot.of("QUOTES"), new String[] {"item1"}, new int[] {0},
                new long[] {0}, null, new Context(new AdapterSetContext("DEMO", new MetadataProviderAdapter() { })));
        new Table(7, null).addItem(table);
        ItemRef ref = new ItemRef(new ItemGroup(table), 1, new Token(1));
        SubscriptionEncoder encoder = new SubscriptionEncoder();
        encoder.initialize(1000, 100);
        ArrayList<Item> fields = new ArrayList<>(Arrays.asList(new Item("a"), FieldType.UNCHANGED,
                FieldType.UNCHANGED, new ReservedItem("key", "k"), FieldType.UNCHANGED, FieldType.UNCHANGED,
                FieldType.UNCHANGED, FieldType.UNCHANGED));
        encoder.setup(ref, fields, 9);
        encoder.subscribe(ref);
        encoder.unsubscribe(ref);
        assertEquals(",QUOTES,item1,9\r\n,QUOTES,item1,a|||^keyk|^4\r\n,QUOTES,item1\r\n,QUOTES,item1\r\n",
                encoder.getOutBuffer().toString());
        assertFalse(encoder.isEmpty());
        encoder.initialize(10, 100);
        assertFalse(encoder.subscribe(ref));
    }
}
