/*
 * Starts the session layer once with a mount point "SET" that binds a stub metadata adapter and a
 * stub data provider. Session requests are then sent as raw HTTP GETs through RequestLayer.serve,
 * and the text bodies are checked. The metadata adapter refuses user "intruder" and any schema
 * containing "secret". The data provider answers each subscribe with a snapshot of last=10 and
 * keeps its listener in the static feed, so tests can push further updates. The tests cover create
 * with its limit, rebind with recovery and expiry, stream rebind, close, subscribe and
 * unsubscribe.
 */
package com.soldanor.session.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapter.loader.DataListener;
import com.soldanor.adapter.loader.MetadataListener;
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.io.request.Context;
import com.soldanor.limits.ClientLimits;
import com.soldanor.metadata.bridge.DataKey;
import com.soldanor.metadata.bridge.MetadataKey;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.query.RequestLayer;
import com.soldanor.registry.Session;
import com.soldanor.registry.SharedService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The session requests over HTTP, as the request layer hands them to the session layer. */
class SessionRequestsTest {

    @BeforeAll
    static void start() throws Exception {
        // SharedService gets its session and logger before any listener is built or
        // SessionServices is started.
        SharedService.configure(new Session(), com.soldanor.init.Logger.getLogger("test"));
        MetadataListener metadata = new MetadataListener(null, new MetadataProviderAdapter() {
            @Override
            public void notifyNewSession(String user, String sessionId, Map clientContext) throws CreditsException {
                if ("intruder".equals(user)) {
                    throw new CreditsException(-7, "refused", "Unknown user");
                }
            }

            @Override
            public String[] getSchema(String user, String id, String group, String adapter, String schema)
                    throws SchemaException {
                if (schema.contains("secret")) {
                    throw new SchemaException("No field secret");
                }
                // The schema text is split on spaces into field names, so "last" gives one field.
                return schema.split(" ");
            }
        }, "SET", false);
        // The metadata listener is mounted under SET and then bound to the mount point with the
        // metadata key SET.
        metadata.mount("SET");
        MountPoint set = new MountPoint(false);
        set.bindMetadata(metadata, MetadataKey.of("SET"));
        DataListener data = new DataListener(null, new DataProvider() {
            public void init(Map params, File dir) { }
            // The listener is kept in feed so the subscribe below and the tests can both push
            // updates through it.
            public void setListener(ItemEventListener listener) { feed = listener; }
            public void subscribe(String item, boolean snapshot) {
                // A snapshot update (the true flag) followed by endOfSnapshot, giving the value 10
                // seen in the later bind.
                feed.update(item, Map.of("last", "10"), true);
                feed.endOfSnapshot(item);
            }
            public void unsubscribe(String item) { }
            public boolean isSnapshotAvailable(String item) { return true; }
        }, "FEED", false);
        data.mount("SET");
        set.bindData(data, DataKey.root("FEED"));
        // The session layer serves the single adapter set SET.
        SessionServices.start(Collections.singletonMap("SET", set));
    }

    /**
     * Set through setListener while the layer starts, before any test runs.
     */
    static ItemEventListener feed;

    /** The body of the answer to a GET of the given target. */
    static String get(String target) throws Exception {
        // Connection: close makes serve return after a single answer.
        byte[] request = ("GET " + target + " HTTP/1.1\r\nHost: t\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RequestLayer.serve(new ByteArrayInputStream(request), out, new Context(), new InetSocketAddress("127.0.0.1", 4000));
        String answer = out.toString(StandardCharsets.UTF_8.name());
        // Only the body is returned: everything after the first blank line.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    static String create(String params) throws Exception {
        // Each create uses adapter set SET and a 300 ms ttl, followed by the caller's parameters.
        return get("/sessions/create?adapter_set=SET&ttl_ms=300&" + params);
    }

    @Test
    void createAsksTheAdapterAndKeepsTheLimit() throws Exception {
        String answer = create("user=ann&polling=true&keepalive_ms=2500");
        // The answer echoes the requested keepalive of 2500 and the ttl of 300 after the session
        // id.
        assertTrue(answer.matches("session,[0-9a-z]+,2500,-1\\.0,300\r\n"), answer);
        assertEquals("error,-7,Unknown user\r\n", create("user=intruder&polling=true"));
        // Grant is given the current session count as its first argument, so bob's create is
        // refused with code 4. The finally block sets grant(0, 0) again for later tests.
        ClientLimits.grant(ClientLimits.getInstance().getCurrentSessions(), 0);
        try {
            assertTrue(create("user=bob&polling=true").startsWith("error,4,"));
        } finally {
            ClientLimits.grant(0, 0);
        }
    }

    @Test
    void rebindRecoversFromAPositionAndTimeoutCloses() throws Exception {
        String created = create("user=ann&polling=true");
        // The session id is the second comma-separated field of the create answer.
        String id = created.split(",")[1];
        // Recovering from position 0 replays what was sent from that position, so the original
        // create answer follows the bound line.
        String again = get("/sessions/bind?polling=true&poll_wait_ms=50&ttl_ms=300&session=" + id + "&recover_from=0");
        assertEquals("bound," + id + "\r\n" + created, again);
        // Without recover_from, the bind answers only the bound line.
        assertEquals("bound," + id + "\r\n", get("/sessions/bind?polling=true&poll_wait_ms=10&ttl_ms=300&session=" + id));
        // A second recovery from position 0 is refused because that position is no longer held.
        assertTrue(get("/sessions/bind?polling=true&poll_wait_ms=10&ttl_ms=300&session=" + id + "&recover_from=0")
            .startsWith("error,0,Position 0 not held"));
        // 600 ms is twice the 300 ms ttl, so the session has expired and the next bind finds no
        // session.
        Thread.sleep(600);
        assertTrue(get("/sessions/bind?polling=true&session=" + id).startsWith("error,0,No session " + id));
    }

    @Test
    void streamIsAskedToRebindWhenItsTimeIsUp() throws Exception {
        // With stream_ms=100 the stream answer ends with a rebind line once its time is up.
        String answer = create("user=ann&polling=false&stream_ms=100");
        assertTrue(answer.endsWith("\r\nrebind,0\r\n"), answer);
        String id = answer.split(",")[1];
        // Closing the session answers end with code 1 and CLIENT_CLOSE.
        assertEquals("end,1,CLIENT_CLOSE\r\n", get("/sessions/close?session=" + id));
    }

    @Test
    void subscribedItemsReachTheNextBindAsSnapshotThenUpdates() throws Exception {
        // A 5000 ms ttl keeps the session alive for the whole test.
        String id = get("/sessions/create?adapter_set=SET&ttl_ms=5000&user=ann&polling=true").split(",")[1];
        String table = get("/sessions/subscribe?session=" + id + "&items=i1&schema=last&mode=MERGE&data_adapter=FEED");
        assertTrue(table.matches("subscribed,[0-9]+\r\n"), table);
        // A later, non-snapshot update that is queued behind the snapshot.
        feed.update("i1", Map.of("last", "11"), false);
        // Splitting on a comma or a carriage return puts the table number second; for example
        // "subscribed,7\r\n" gives "7".
        String n = table.split(",|\r")[1];
        // Both the snapshot value 10 and the update value 11 arrive in order on the next bind,
        // each on its own line starting with the table number.
        assertEquals("bound," + id + "\r\n" + n + ",1|10\r\n" + n + ",1|11\r\n",
            get("/sessions/bind?polling=true&poll_wait_ms=10&ttl_ms=5000&session=" + id));
        // getSchema throws for a schema containing "secret", so the subscribe answer is an error.
        assertTrue(get("/sessions/subscribe?session=" + id + "&items=i1&schema=secret&mode=MERGE&data_adapter=FEED")
            .startsWith("error,"));
        // Unsubscribe echoes the table number it removed.
        assertEquals("unsubscribed," + n + "\r\n", get("/sessions/unsubscribe?session=" + id + "&table=" + n));
    }
}
