/*
 * Drives a SequencedRequestSender with numbered messages of sequence "seq" from user "ann" on
 * session S1, through a proxy RequestHandler whose submit calls route back to the sender and whose
 * reportLost calls are recorded. The adapter records each delivered message and refuses one text
 * with a CreditsException, so the tests check ordering, rejection of repeats, gap timeouts and a
 * refusal's code.
 */
package com.soldanor.buffer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soldanor.connection.Logger;
import com.soldanor.d.session.SessionIdentity;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.core.ServiceException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.protocol.Outcome;
import com.soldanor.protocol.errors.RequestException;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.transport.config.RequestHandler;
import com.soldanor.values.Snapshot;

/** Client messages of a sequence reach the metadata adapter in order; duplicates refused, gaps reported. */
class SequencedMessagesTest {

    private final List<String> delivered = new ArrayList<>();
    private final List<String> lost = new ArrayList<>();
    private final List<TableRequest> answers = new ArrayList<>();
    private final Logger logger = Logger.getFactory("test").getLogger((com.soldanor.io.request.Context) null);
    private final SequencedRequestSender sender;
    private final RequestHandler connection;

    SequencedMessagesTest() {
        MetadataProvider adapter = new MetadataProviderAdapter() {
            @Override
            public void notifyUserMessage(String user, String sessionId, String message) throws CreditsException {
                if (message.equals("refused")) {
                    throw new CreditsException(-7, "refused", "not now");
                }
                // Delivery happens on other threads, so the adapter appends and notifies under the
                // list's lock that awaitDelivered waits on.
                synchronized (delivered) {
                    delivered.add(user + "/" + sessionId + ":" + message);
                    delivered.notifyAll();
                }
            }
        };
        ItemDescriptor descriptor = new ItemDescriptor("ann", new ItemPolicy("S1", true, true), new AdapterSetContext("DEMO", adapter));
        BoundSession session = new BoundSession(descriptor, new Settings(false, 0), new SessionIdentity("ann", "127.0.0.1"));
        session.register("S1");
        sender = new SequencedRequestSender(descriptor);
        // The connection is a dynamic proxy: only getSession, submit, submitSequenced and
        // reportLost do work, toString returns a fixed name and every other method null.
        connection = (RequestHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RequestHandler.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSession":
                            return session;
                        case "submit":
                        case "submitSequenced":
                            ClientRequest r = (ClientRequest) args[0];
                            // submitSequenced passes true and plain submit false; each answer is
                            // kept so a test can read its failure afterwards.
                            TableRequest answer = sender.sendMessage(r, r.getKey(), method.getName().equals("submitSequenced"));
                            answers.add(answer);
                            return answer;
                        case "reportLost":
                            synchronized (lost) {
                                lost.add(args[0] + " " + args[1] + " " + args[2]);
                            }
                            return null;
                        default:
                            return method.getName().equals("toString") ? "connection" : null;
                    }
                });
    }

    private void send(int n, Long timeout) throws RequestException {
        send("m" + n, n, timeout);
    }

    private void send(String text, int n, Long timeout) throws RequestException {
        // Every request goes to sequence "seq" with number n; the gap test shows timeout bounding
        // the wait for a missing earlier number.
        ClientRequest r = new ClientRequest(Snapshot.of(text), "seq", true, n, false, logger);
        sender.handleRequest(r, timeout, false, connection);
    }

    /**
     * Waits until count messages arrived or ms ran out, waking every 20 ms, and returns a copy;
     * with ms 0 it checks once.
     */
    private List<String> awaitDelivered(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (delivered) {
            while (delivered.size() < count && System.currentTimeMillis() < end) {
                delivered.wait(20);
            }
            return new ArrayList<>(delivered);
        }
    }

    @Test
    void outOfOrderMessagesReachTheAdapterInOrderAndRepeatsAreRefused() throws Exception {
        send(1, null);
        send(3, null);
        // Message 3 arrives before 2 yet must be delivered after it.
        send(2, null);
        assertEquals(List.of("ann/S1:m1", "ann/S1:m2", "ann/S1:m3"), awaitDelivered(3, 5000));

        // Repeating 3, the latest delivered, is DUPLICATE, while the older 2 is OBSOLETE.
        assertSame(Outcome.DUPLICATE, assertThrows(RequestException.class, () -> send(3, null)).getOutcome());
        assertSame(Outcome.OBSOLETE, assertThrows(RequestException.class, () -> send(2, null)).getOutcome());
        send(4, null);
        assertEquals(4, awaitDelivered(4, 5000).size());
        assertEquals(List.of(), lost);
    }

    @Test
    void aMissingNumberIsWaitedForThenReportedLost() throws Exception {
        send(1, null);
        assertEquals(1, awaitDelivered(1, 5000).size());
        // With a 300 ms timeout, 3 is held while 2 is missing, so at 100 ms only m1 has arrived.
        send(3, 300L);
        Thread.sleep(100);
        assertEquals(List.of("ann/S1:m1"), awaitDelivered(1, 0));
        assertEquals(List.of("ann/S1:m1", "ann/S1:m3"), awaitDelivered(2, 5000));
        // Once the wait ran out, 3 was delivered and number 2 reported lost.
        assertEquals(List.of("seq 2 LOST"), lost);
        // The sequence resumes past the lost number, with 4 following 3.
        send(4, null);
        assertEquals(3, awaitDelivered(3, 5000).size());
    }

    @Test
    void aMessageTheAdapterRefusesFailsWithItsCodeAndTheSequenceGoesOn() throws Exception {
        // The adapter throws for this text, yet the sequence still goes on to 2.
        send("refused", 1, null);
        send(2, null);
        assertEquals(List.of("ann/S1:m2"), awaitDelivered(1, 5000));
        ServiceException refusal = (ServiceException) answers.get(0).getFailure();
        assertEquals(-7, refusal.getCode());
        assertEquals("not now", refusal.getMessage());
    }
}
