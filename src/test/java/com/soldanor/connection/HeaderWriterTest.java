/*
 * Checks that loggers made for a connection prefix each line with the listener name and the client
 * address in square brackets. The prefix is kept when another factory wraps the logger, and it
 * takes a "via" form when a remote endpoint is given. With no socket, the name stands alone. Lines
 * are captured through Listeners.lines.
 */
package com.soldanor.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.soldanor.io.request.Context;
import com.soldanor.io.request.Listeners;
import com.soldanor.net.socket.RemoteEndpoint;

class HeaderWriterTest {

    @Test
    void everyLineCarriesTheConnectionsHeader() throws Exception {
        Context context = Listeners.context("front", 0);
        LoggerFactory factory = Logger.getFactory("com.soldanor.test.headers");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // On the client socket, getPort gives the remote port, which is the server's port, so
            // this is the address the header is expected to carry.
            String client = "127.0.0.1:" + socket.getPort();
            Logger connection = factory.forSocket(socket, null, context);
            connection.info("one");
            // A logger from another factory that wraps the connection logger is expected to keep
            // its header.
            Logger.getFactory("com.soldanor.test.wire").wrap(connection).warn("two");
            // Given a remote endpoint, the header names that endpoint first and the socket's
            // address after "via".
            factory.forSocket(socket, new RemoteEndpoint(InetAddress.getByName("198.51.100.4"), 5000), context).info("three");
            // Without a socket, only the listener name is expected in the brackets.
            factory.getLogger(context).info("four");
            assertTrue(Listeners.lines.contains("[front " + client + "] one"), String.join("\n", Listeners.lines));
            assertTrue(Listeners.lines.contains("[front " + client + "] two"));
            assertTrue(Listeners.lines.contains("[front 198.51.100.4:5000 via " + client + "] three"));
            assertTrue(Listeners.lines.contains("[front] four"));
        }
    }
}
