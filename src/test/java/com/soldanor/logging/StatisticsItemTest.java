package com.soldanor.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldanor.dispatch.AbstractItemUpdater;
import com.soldanor.dispatch.ItemState;
import com.soldanor.limits.ClientLimits;
import com.soldanor.monitoring.ServerStatistics;

import org.junit.jupiter.api.Test;

class StatisticsItemTest {

    @Test
    void statisticsItemGetsEverySampleUntilUnsubscribed() throws Exception {
        SmartSubscriptionProvider monitor = new SmartSubscriptionProvider("MONITOR");
        monitor.setListener(new AbstractItemUpdater("MONITOR", null) {
            @Override
            protected ItemState createItem(String item) {
                return null;
            }
        });
        ClientLimits.setStatistics(new ServerStatistics());
        ItemState stats = new ItemState("stats");
        // the item names are hidden (blank): the blank item is the statistics one
        monitor.subscribe("", stats.getHandle(), true);
        ClientLimits.sample();
        ClientLimits.sample();
        assertEquals(2, stats.getUpdateCount());
        // its field names are blank as well: the one field left holds the last value put
        assertEquals(1, stats.getValues().size());

        monitor.unsubscribe("");
        ClientLimits.sample();
        assertEquals(2, stats.getUpdateCount());
    }
}
