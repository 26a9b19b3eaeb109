/*
 * Starts real listeners on loopback through Listeners and checks them end to end. Plain requests
 * get a 404, and the connection stays open for a second request. A port already in use is refused.
 * A PROXY v2 header sets the logged client address, and a malformed one closes the connection. A
 * connection limit read from config refuses the connection past it.
 */
package com.soldanor.io.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.soldanor.init.Config;
import com.soldanor.values.ConnectionStats;

class ServerAcceptorTest {

    @Test
    void servesRequestsOnItsPortAndRefusesAPortInUse() throws Exception {
        // Port 0 lets the system pick a free port, which Listeners.port reads back.
        ServerAcceptor acceptor = Listeners.start(Listeners.context("plain", 0));
        try (Socket client = new Socket("127.0.0.1", Listeners.port(acceptor))) {
            assertTrue(Listeners.get(client, new byte[0]).startsWith("HTTP/1.1 404"));
            // keep-alive: a second request on the same connection
            assertTrue(Listeners.get(client, new byte[0]).startsWith("HTTP/1.1 404"));
        }
        // A second listener on the same port is expected to fail in its constructor, with "in use"
        // in the message.
        IOException inUse = assertThrows(IOException.class,
                () -> new ServerAcceptor(Listeners.context("again", Listeners.port(acceptor)), null));
        assertTrue(inUse.getMessage().contains("in use"), inUse.getMessage());
        acceptor.halt();
    }

    @Test
    void takesTheClientAddressFromAProxyV2Header() throws Exception {
        Context context = Listeners.context("proxied", 0);
        context.proxyProtocol = true;
        ServerAcceptor acceptor = Listeners.start(context);
        // 28 bytes: 12 for the signature, 1 for version and command, 1 for family, 2 for the
        // length, and 12 for the addresses and ports.
        ByteBuffer header = ByteBuffer.allocate(28);
        header.put(new byte[] {0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A});
        // 0x21 is version 2 with the PROXY command, 0x11 is TCP over IPv4, and 12 is the length of
        // two 4-byte addresses and two 2-byte ports.
        header.put((byte) 0x21).put((byte) 0x11).putShort((short) 12);
        header.put(new byte[] {(byte) 203, 0, 113, 7}).put(new byte[] {127, 0, 0, 1});
        header.putShort((short) 65535).putShort((short) 8080);
        try (Socket client = new Socket("127.0.0.1", Listeners.port(acceptor))) {
            assertTrue(Listeners.get(client, header.array()).startsWith("HTTP/1.1 404"));
        }
        // The logged client is the address and port from the header, with the real loopback peer
        // after "via".
        assertTrue(Listeners.lines.stream().anyMatch(line -> line.contains("proxied 203.0.113.7:65535 via 127.0.0.1:")),
                String.join("\n", Listeners.lines));
        acceptor.halt();
    }

    @Test
    void closesAConnectionWhoseProxyHeaderIsMalformed() throws Exception {
        Context context = Listeners.context("proxied-bad", 0);
        context.proxyProtocol = true;
        ServerAcceptor acceptor = Listeners.start(context);
        // A wrong signature is expected to make the server close the connection, so the read finds
        // no status line or the socket is reset.
        byte[] bad = new byte[28];
        bad[0] = 0x0D; // a binary header with a wrong signature
        try (Socket client = new Socket("127.0.0.1", Listeners.port(acceptor))) {
            String answer;
            try {
                answer = Listeners.get(client, bad);
            } catch (SocketException reset) {
                answer = "";
            }
            assertEquals("", answer);
        }
        acceptor.halt();
    }

    @Test
    void refusesConnectionsWhileTheServerHoldsItsLimit() throws Exception {
        // Waits at most 40 rounds of 50 ms, two seconds in all.
        for (int i = 0; i < 40 && ConnectionStats.INSTANCE.getOpen() > 0; i++) {
            Thread.sleep(50); // connections of earlier tests still closing
        }
        Path conf = Files.createTempFile("server", ".conf");
        long open = ConnectionStats.INSTANCE.getOpen();
        // The limit is one more than the connections open now, so the first new connection fits
        // and the second does not.
        Files.writeString(conf, "net.accept.max_connections=" + (open + 1) + "\n");
        Config.load(conf.toFile());
        ServerAcceptor acceptor = Listeners.start(Listeners.context("limited", 0));
        // The config is emptied and initialize is called again, yet the second socket below is
        // still expected to be refused by this acceptor.
        Files.writeString(conf, "");
        Config.load(conf.toFile());
        ServerAcceptor.initialize(null);
        try (Socket first = new Socket("127.0.0.1", Listeners.port(acceptor));
                Socket second = new Socket("127.0.0.1", Listeners.port(acceptor))) {
            assertTrue(Listeners.get(first, new byte[0]).startsWith("HTTP/1.1 404"));
            // A read of -1 means the server closed the second connection without an answer.
            assertEquals(-1, second.getInputStream().read());
        }
        acceptor.halt();
    }
}
