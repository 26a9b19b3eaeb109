/*
 * Builds a SubscriptionRequest with SubscriptionRequest.create and activates it against an
 * ItemDescriptor whose AdapterSetContext wraps a metadata adapter. With the default adapter the
 * group text "item1 item2" becomes two items, and the table keeps the two field names given at
 * creation. With an adapter whose getItems throws ItemsException, activate throws a
 * SubscriptionException with code 21 that carries the request's table. The stub response and the
 * prepared-request setup are also used by TableLifeCycleTest.
 */
package com.soldanor.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldanor.connection.Logger;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.query.RequestOptions;
import com.soldanor.query.Response;
import com.soldanor.request.errors.SubscriptionException;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.subscription.Table;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.values.Snapshot;
import org.junit.jupiter.api.Test;

/** Job 1: a prepared subscription request is activated; the metadata adapter gives items and fields, or refuses. */
public class SubscribeRequestTest {

    static final Logger LOG = Logger.getFactory("test").getLogger(null);

    /**
     * Public wrapper, because response() is package-private and TableLifeCycleTest lives in
     * another package.
     */
    public static Response responseForTests() {
        return response();
    }

    static Response response() {
        // Stub response with no parameters and a single (not multiple) request, logging to LOG.
        return new Response() {
            public Snapshot getParameter(String name) { return null; }
            public Snapshot getRawParameter(String name) { return null; }
            public boolean isMultiple() { return false; }
            public Logger getRequestInfo() { return LOG; }
        };
    }

    static ItemDescriptor session(MetadataProviderAdapter metadata) {
        // Descriptor for user "user" with policy "S1" and adapter set "DEMO", around the given
        // metadata adapter.
        return new ItemDescriptor("user", new ItemPolicy("S1", true, false), new AdapterSetContext("DEMO", metadata));
    }

    static SubscriptionRequest prepared(ItemDescriptor session) throws Exception {
        // One item and the two field names "last" and "time". The int passed after the metadata
        // becomes the table's window index, as TableLifeCycleTest checks with 4.
        return SubscriptionRequest.create(session.getMetadata(), 3, Snapshot.of("MERGE"), Snapshot.of("QUOTES"),
                new String[] {"item1"}, new int[] {0}, new long[] {0}, Snapshot.of("last time"),
                new String[] {"last", "time"}, null, null, false, false, null, null, null, false, null);
    }

    @Test
    void activateAsksTheMetadataAdapterAndRefusals() throws Exception {
        ItemDescriptor session = session(new MetadataProviderAdapter() { });
        // Options whose single method answers false.
        RequestOptions plain = () -> false;
        SubscriptionRequest request = prepared(session);
        request.activate(response(), session, "item1 item2", null, plain);
        // The first table of the request, then the first item subscription of that table.
        TableSubscription table = request.itemIterator().next().itemIterator().next();
        assertEquals(2, table.itemCount());
        assertEquals("item2", table.getItems()[1].getItem().name);
        assertArrayEquals(new String[] {"last", "time"}, table.getFieldNames());
        // One statistics entry per item, so two here.
        assertEquals(2, table.getStatistics().length);

        ItemDescriptor refusing = session(new MetadataProviderAdapter() {
            @Override
            public String[] getItems(String user, String id, String group, String adapter) throws ItemsException {
                throw new ItemsException("no such group " + group);
            }
        });
        SubscriptionRequest refused = prepared(refusing);
        // The table is taken before activate, so the exception must carry this same object.
        Table t = refused.itemIterator().next();
        SubscriptionException e = assertThrows(SubscriptionException.class,
                () -> refused.activate(response(), refusing, "bad", null, plain));
        assertEquals(21, e.getCode());
        assertSame(t, e.getTable());
    }
}
