/*
 * Checks how a handler built on AbstractRequestHandler reacts to each way its Session2's
 * processing lambda can end. In each case a stub Connection records teardown steps in events, and
 * the lambda may set open to false to stand in for a peer that closed. A failure whose
 * SessionException carries no request disposes the session and tears down the closed connection. A
 * failure carrying a request records its message as the session's failure. A normal null result
 * leaves the connection and session as they were.
 */
package com.soldanor.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.binding.RequestContext;
import com.soldanor.http.chunked.Request;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The client-side request handler: dispatch through the session, failure, teardown of a closed connection. */
class RequestHandlerTest {

    /**
     * Adds nothing to the abstract handler and exists only so the handler can be built with a
     * chosen session.
     */
    static class Handler extends AbstractRequestHandler {
        Handler(Session2 owner) {
            super(owner);
        }
    }

    /**
     * The keepalive returned by getKeepalive and the close method both append to events, so the
     * list shows which teardown steps ran and in what order.
     */
    static class Connection implements Session2.Connection {
        final List<String> events = new ArrayList<>();
        /**
         * Starts true; each failing lambda sets it false before throwing, so the handler sees a
         * closed connection while it handles the failure.
         */
        boolean open = true;

        public boolean isOpen() {
            return open;
        }

        public Session2.Keepalive getKeepalive() {
            return () -> events.add("keepalive stopped");
        }

        public void close() {
            events.add("closed");
        }
    }

    @Test
    void failsTheSessionOrTearsAClosedConnectionDown() throws Exception {
        Connection connection = new Connection();
        Session2 failing = new Session2((request, context) -> {
            connection.open = false;
            throw new SessionException(null, "ignored without a request");
        }, connection);
        // The expected events list requires the keepalive to be stopped before the connection is
        // closed.
        assertNull(new Handler(failing).processRequest(new Request("r", ""), new RequestContext()));
        assertEquals(List.of("keepalive stopped", "closed"), connection.events);
        assertTrue(failing.isDisposed());
        assertNull(failing.getFailure());

        // When the exception carries a request, the message "refused" is kept as the failure and
        // no teardown step is recorded, even though the lambda also closed this connection.
        Connection closing = new Connection();
        com.soldanor.query.items.ItemSubscription sent = new com.soldanor.query.items.ItemSubscription("GET",
            com.soldanor.values.Snapshot.of("/x"), "HTTP/1.1", new java.util.HashMap<>(), null, "l", null);
        Session2 refused = new Session2((request, context) -> {
            closing.open = false;
            throw new SessionException(sent, "refused");
        }, closing);
        new Handler(refused).processRequest(new Request("r", ""), new RequestContext());
        assertEquals("refused", refused.getFailure());
        assertTrue(closing.events.isEmpty());

        Connection open = new Connection();
        // The lambda returns null without throwing, so the connection stays open and the session
        // is not disposed.
        Session2 session = new Session2((request, context) -> null, open);
        new Handler(session).processRequest(new Request("r", ""), new RequestContext());
        assertTrue(open.events.isEmpty());
        assertFalse(session.isDisposed());
    }
}
