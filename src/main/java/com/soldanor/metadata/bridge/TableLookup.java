package com.soldanor.metadata.bridge;

/** What a table told to the metadata adapter lets it find again: the table's key. */
public interface TableLookup {

    String getTableKey();
}
