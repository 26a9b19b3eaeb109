package com.soldanor.values.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/** Applies logging configuration on top of the one in force (logback's XML format). */
public class ConfigLoader {

    /**
     * Adds the loggers, levels and appenders that the XML text declares, keeping the others.
     * Throws when logback reports an error while applying it.
     */
    public static void add(String xml) throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        long start = System.currentTimeMillis();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            if (status.getLevel() == Status.ERROR && status.getTimestamp() >= start) {
                throw new Exception("Logging configuration not applied: " + status.getMessage());
            }
        }
    }
}
