package com.soldanor.adapters;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.data.ItemEventListener;

import java.io.File;
import java.util.Map;

/**
 * The server's own data adapter for its default adapter set. It has no data source: it accepts
 * every item and sends no events for it.
 */
public class DefaultDataProvider implements DataProvider {

    private static final Logger logger = Logger.getLogger(DefaultDataProvider.class.getName());

    private final String name;

    public DefaultDataProvider(String name) {
        this.name = name;
    }

    @Override
    public void init(Map params, File configDir) {
    }

    @Override
    public void setListener(ItemEventListener listener) {
    }

    @Override
    public void subscribe(String item, boolean snapshotRequested) {
        logger.debug(name + ": item " + item + " subscribed, it has no source");
    }

    @Override
    public void unsubscribe(String item) {
        logger.debug(name + ": item " + item + " unsubscribed");
    }

    @Override
    public boolean isSnapshotAvailable(String item) {
        return false;
    }
}
