package com.soldanor.interfaces.data;

/** An item update whose fields are addressed by index, from 0 to {@link #getMaximumIndex()}. */
public interface IndexedItemEvent {

    int getMaximumIndex();

    /** The name of the field at the index, or null when the index holds no field. */
    String getName(int index);

    Object getValue(int index);

    /** The index of the named field, or -1. */
    int getIndex(String name);
}
