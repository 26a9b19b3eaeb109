package com.soldanor.engine.data;

import java.util.Map;

/** The data adapter as the shared subscriptions drive it. */
public interface DataAdapter {

    /** Readies the items of a new shared subscription, known by its key, within the given limits. */
    void prepare(String[] items, String key, Map limits) throws DataException, ItemException;

    /** Ends the shared subscription of the key. */
    void unsubscribe(String key);
}
