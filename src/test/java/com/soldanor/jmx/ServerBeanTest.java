package com.soldanor.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.net.ServerCore;
import com.soldanor.net.TestLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerBeanTest {

    private static String get(int port, String path) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: t\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            try {
                in.transferTo(answer);
            } catch (IOException reset) {
                // a refused connection may be reset
            }
            return answer.toString(StandardCharsets.US_ASCII);
        }
    }

    @Test
    void serverBeanReportsAndBlocksThenAccepts(@TempDir Path dir) throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path conf = dir.resolve("server.conf");
        Files.writeString(conf, "listeners=t\nlistener.t.host=127.0.0.1\nlistener.t.port=" + port
            + "\nadapters.dir=" + new File("adapters").getAbsolutePath().replace('\\', '/') + "\n");
        ServerCore core = TestLauncher.launch(conf.toFile());
        try {
            MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
            ObjectName server = new ObjectName("com.soldanor:type=Server");
            assertEquals(ServerCore.STATUS_RUNNING, mbeans.getAttribute(server, "Status"));
            assertEquals(core.getStartTime(), ((java.util.Date) mbeans.getAttribute(server, "StartupTime")).getTime());
            assertTrue((Long) mbeans.getAttribute(server, "UptimeMillis") >= 0);
            assertEquals(port, mbeans.getAttribute(new ObjectName("com.soldanor:type=ServerSocket,name=\"t\""), "LocalPort"));

            assertTrue(get(port, "/healthcheck").startsWith("HTTP/1.1 200"));
            assertEquals(true, mbeans.invoke(server, "disableIP", new Object[] {"127.0.0.1"}, new String[] {"java.lang.String"}));
            assertEquals("", get(port, "/healthcheck"));
            assertEquals(true, mbeans.invoke(server, "enableIP", new Object[] {"127.0.0.1"}, new String[] {"java.lang.String"}));
            assertTrue(get(port, "/healthcheck").startsWith("HTTP/1.1 200"));

            mbeans.invoke(server, "block", new Object[] {true}, new String[] {"java.lang.Boolean"});
            assertEquals("", get(port, "/healthcheck"));
            mbeans.invoke(server, "block", new Object[] {false}, new String[] {"java.lang.Boolean"});
            mbeans.invoke(server, "healthcheck", new Object[] {false}, new String[] {"java.lang.Boolean"});
            assertTrue(get(port, "/healthcheck").startsWith("HTTP/1.1 503"));

            // the licence grants nothing here: a cap cannot raise it
            mbeans.setAttribute(server, new Attribute("MaxSessions", 10));
            assertEquals(0, mbeans.getAttribute(server, "MaxSessions"));
        } finally {

            core.stop();
        }
    }
}
