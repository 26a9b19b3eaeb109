package com.soldanor.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.dispatch.AbstractItemUpdater;
import com.soldanor.dispatch.ItemState;
import com.soldanor.init.Logger;
import com.soldanor.logback_bridge.ProducerAppenderBridge;

import org.junit.jupiter.api.Test;

class SmartSubscriptionProviderTest {

    @Test
    void anErrorLineReachesTheErrorItemNotTheInfoOne() {
        SmartSubscriptionProvider monitor = new SmartSubscriptionProvider("MONITOR");
        monitor.setListener(new AbstractItemUpdater("MONITOR", null) {
            @Override
            protected ItemState createItem(String item) {
                return null;
            }
        });
        ItemState errors = new ItemState("errors");
        ItemState infos = new ItemState("infos");
        // the item names are hidden (blank), so the appenders are made as subscribe makes them
        ErrorAppender errorAppender = new ErrorAppender(monitor, errors.getHandle(), false);
        InfoAppender infoAppender = new InfoAppender(monitor, infos.getHandle(), false);
        ProducerAppenderBridge.getMyInstance().addListener(errorAppender);
        ProducerAppenderBridge.getMyInstance().addListener(infoAppender);
        try {
            Logger.getLogger("test.monitor").error("disk full");
        } finally {
            ProducerAppenderBridge.getMyInstance().removeListener(errorAppender);
            ProducerAppenderBridge.getMyInstance().removeListener(infoAppender);
        }
        assertEquals("disk full", errors.getValues().get("message"));
        assertEquals("ERROR", errors.getValues().get("level"));
        assertTrue(infos.getValues().isEmpty());
    }
}
