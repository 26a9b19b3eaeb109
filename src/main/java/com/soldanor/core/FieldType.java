package com.soldanor.core;

import com.soldanor.p.text.Item;

/**
 * How the fields of a subscription are sent: which ones go typed. {@link #UNCHANGED} stands in
 * an update for a field whose value did not change.
 */
public class FieldType {

    public static final Item UNCHANGED = new Item("");

    private final boolean[] typed;

    public FieldType(boolean[] typed) {
        this.typed = typed;
    }

    public boolean isTyped(int field) {
        return field < typed.length && typed[field];
    }
}
