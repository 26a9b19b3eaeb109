/*
 * Holds the values of one subscribed table exactly as the constructor receives them. It hands them
 * to the metadata adapter through the TableInfo getters, along with the server-side lookup and
 * transport. Every field is final, so an instance describes the table only as it was when built.
 */
package com.soldanor.metadata.bridge;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.SubscriptionStatistics;
import com.soldanor.interfaces.metadata.TableInfo;
import com.soldanor.values.session.TransportBase;

/** A table as told to the metadata adapter. */
public class TableInfoImpl implements TableInfo {

    private final int tableId;
    private final Mode mode;
    private final String adapter;
    private final String contextId;
    private final String schema;
    private final int first;
    private final int last;
    private final String selector;
    private final String[] items;
    private final SubscriptionStatistics[] statistics;
    private final TableLookup lookup;
    private final TransportBase transport;

    public TableInfoImpl(int tableId, Mode mode, String adapter, String contextId, String schema, int first,
            int last, String selector, String[] items, SubscriptionStatistics[] statistics, TableLookup lookup,
            TransportBase transport) {
        this.tableId = tableId;
        this.mode = mode;
        this.adapter = adapter;
        this.contextId = contextId;
        this.schema = schema;
        this.first = first;
        this.last = last;
        this.selector = selector;
        this.items = items;
        this.statistics = statistics;
        this.lookup = lookup;
        this.transport = transport;
    }

    @Override
    public int getWinIndex() {
        // The table id serves as the window index of the TableInfo interface.
        return tableId;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public String getDataAdapter() {
        return adapter;
    }

    @Override
    public String getId() {
        // The id given here is the context id, not the table id that getWinIndex returns.
        return contextId;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public int getMin() {
        return first;
    }

    @Override
    public int getMax() {
        return last;
    }

    @Override
    public String getSelector() {
        return selector;
    }

    @Override
    public String[] getSubscribedItems() {
        // Returns a copy, so an adapter that changes the array leaves this table's items as they
        // were; for that reason items must not be null.
        return items.clone();
    }

    @Override
    public SubscriptionStatistics[] getSubscriptionStatistics() {
        // Unlike the items, the statistics array is returned as held, without a copy.
        return statistics;
    }

    /** The table's task, when the table was given one; null otherwise. */
    public TableLookup getLookup() {
        return lookup;
    }

    public TransportBase getTransport() {
        return transport;
    }
}
