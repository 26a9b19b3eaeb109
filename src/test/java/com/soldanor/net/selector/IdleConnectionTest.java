package com.soldanor.net.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.soldanor.io.request.Context;
import com.soldanor.io.request.Listeners;
import com.soldanor.io.request.ServerAcceptor;

class IdleConnectionTest {

    @Test
    void theLoopClosesAConnectionLeftIdle() throws Exception {
        Context context = Listeners.context("idle", 0);
        context.idleTimeout = 300;
        ServerAcceptor acceptor = Listeners.start(context);
        try (Socket client = new Socket("127.0.0.1", Listeners.port(acceptor))) {
            // the loop checks every 10 s (its default period), woken every 2.5 s
            client.setSoTimeout(20000);
            long start = System.currentTimeMillis();
            assertEquals(-1, client.getInputStream().read());
            assertTrue(System.currentTimeMillis() - start >= 300);
        }
        acceptor.halt();
    }
}
