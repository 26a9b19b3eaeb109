package com.soldanor.interfaces.metadata;

/** What a metadata adapter is told of a table of a session's subscriptions. */
public interface TableInfo {

    int getWinIndex();

    Mode getMode();

    String getDataAdapter();

    String getId();

    String getSchema();

    int getMin();

    int getMax();

    String getSelector();

    String[] getSubscribedItems();

    /** Per item, once the table is closed; null before. */
    SubscriptionStatistics[] getSubscriptionStatistics();
}
