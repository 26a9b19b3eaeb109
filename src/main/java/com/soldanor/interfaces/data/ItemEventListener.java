package com.soldanor.interfaces.data;

import java.util.Map;

/**
 * The listener that the server hands to a data adapter: the adapter reports the events of its
 * items through it, by item name or, for a {@link SmartDataProvider}, by the handle it was given.
 */
public interface ItemEventListener {

    void update(String itemName, ItemEvent event, boolean isSnapshot);

    void update(String itemName, OldItemEvent event, boolean isSnapshot);

    void update(String itemName, Map event, boolean isSnapshot);

    void update(String itemName, IndexedItemEvent event, boolean isSnapshot);

    void smartUpdate(Object itemHandle, ItemEvent event, boolean isSnapshot);

    void smartUpdate(Object itemHandle, OldItemEvent event, boolean isSnapshot);

    void smartUpdate(Object itemHandle, Map event, boolean isSnapshot);

    void smartUpdate(Object itemHandle, IndexedItemEvent event, boolean isSnapshot);

    void endOfSnapshot(String itemName);

    void smartEndOfSnapshot(Object itemHandle);

    void clearSnapshot(String itemName);

    void smartClearSnapshot(Object itemHandle);

    void declareFieldDiffOrder(String itemName, Map<String, DiffAlgorithm[]> algorithmsMap);

    void smartDeclareFieldDiffOrder(Object itemHandle, Map<String, DiffAlgorithm[]> algorithmsMap);

    /** The adapter can no longer work; the server decides what follows. */
    void failure(Throwable e);
}
