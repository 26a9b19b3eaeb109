package com.soldanor.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.limits.ClientLimits;
import com.soldanor.logback_bridge.BridgeListener;
import com.soldanor.logback_bridge.ProducerAppenderBridge;
import com.soldanor.monitoring.ServerStatistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

class MonitorLogTest {

    /** Waits for the start of the next second. */
    private static void nextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }

    @Test
    void monitorLogsWriteOncePerIntervalAndNotWhenOff() throws Exception {
        // the monitor settings' names are hidden (blank): they follow the server's main logger
        Logger main = (Logger) LoggerFactory.getLogger("com.soldanor");
        Level before = main.getLevel();
        List<String> lines = new CopyOnWriteArrayList<>();
        BridgeListener capture = event -> {
            if (event.getLoggerName().equals("com.soldanor") && event.getMessage().contains("sessions")) {
                lines.add(event.getMessage());
            }
        };
        ProducerAppenderBridge.getMyInstance().addListener(capture);
        main.setLevel(Level.TRACE); // every second
        try {
            MonitorSetup.registerCollectors();
            ClientLimits.setStatistics(new ServerStatistics());
            nextSecond();
            ClientLimits.sample();
            int first = lines.size();
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("sessions,max sessions,")), "CSV header");
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("sessions 0\n")), "text block");
            ClientLimits.sample();
            assertEquals(first, lines.size(), "same second: nothing written");
            nextSecond();
            ClientLimits.sample();
            assertTrue(lines.size() > first, "next second: written again");
            int second = lines.size();

            main.setLevel(Level.WARN); // off
            nextSecond();
            ClientLimits.sample();
            assertEquals(second, lines.size());
        } finally {
            main.setLevel(before);
            ProducerAppenderBridge.getMyInstance().removeListener(capture);
        }
    }
}
