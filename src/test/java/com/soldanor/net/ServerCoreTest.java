package com.soldanor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCoreTest {

    @Test
    void refusedLicenceKeepsThePartsStopped(@TempDir Path dir) throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "NO\n".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        refusing.start();
        try {
            Path conf = dir.resolve("server.conf");
            Files.writeString(conf, "licence.endpoint=http://127.0.0.1:" + refusing.getAddress().getPort() + "/\n");
            ServerCore core = new ServerCore(conf.toFile());

            assertFalse(core.checkLicence());
            assertNull(core.getEdition());
            assertNull(core.getLicenseType());
            assertEquals(ServerCore.STATUS_STARTING, core.getStatus());
            core.stop();
            assertEquals(ServerCore.STATUS_STOPPED, core.getStatus());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    void missingConfigurationIsAnError(@TempDir Path dir) {
        assertThrows(IOException.class, () -> new ServerCore(new File(dir.toFile(), "none.conf")));
    }
}
