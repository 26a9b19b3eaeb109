/*
 * Runs a local JDK HttpServer as a licence endpoint that records each request body and always
 * answers "NO". Checks that a PollingSessionConnector refused by this endpoint throws
 * SessionException, reports nothing through its listener, and leaves the session and the client
 * limits with nothing granted.
 */
package com.soldanor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.control.ControlRequest;
import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConnectionListener;
import com.soldanor.limits.ClientLimits;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PollingSessionConnectorTest {

    @Test
    void refusedLicenceThrowsAndGrantsNothing() throws Exception {
        List<String> keys = new ArrayList<>();
        // Port 0 asks the system for any free port; the URL is built from the port reported by
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request body is kept so the test can check that the key and the endpoint URL
            // were sent.
            keys.add(new String(exchange.getRequestBody().readAllBytes()));
            byte[] answer = "NO\n".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Properties settings = new Properties();
            settings.setProperty(ControlRequest.ENDPOINT_SETTING, url);
            PollingSessionConnector connector = new PollingSessionConnector(url, "SET", "secret", new ClientSettings(settings));
            List<String> fatal = new ArrayList<>();
            ConnectionListener listener = new ConnectionListener() {
                public void info(String message) { }
                public void warn(String message) { }
                // Error and fatal messages both go to one list, so its staying empty shows the
                // refusal surfaces only as the exception.
                public void error(String message) { fatal.add(message); }
                public void fatal(String message) { fatal.add(message); }
            };
            Session session = new Session();

            assertThrows(SessionException.class, () -> connector.connect("user", "SET", 0, listener, session));

            // Exactly one request reached the endpoint, so the refusal was not retried.
            assertEquals(1, keys.size());
            assertTrue(keys.get(0).contains("secret") && keys.get(0).contains(url));
            assertTrue(fatal.isEmpty());
            assertNull(session.getToken());
            assertNull(session.getEdition());
            assertTrue(session.getAdapterSets().isEmpty());
            // The limits are read through static accessors; zero for both shows the refusal
            // granted no sessions and no devices.
            assertEquals(0, ClientLimits.sessionLimits().getMaxSessions());
            assertEquals(0, ClientLimits.deviceLimits().getMaxMPNDevices());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
