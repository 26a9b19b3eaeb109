package com.soldanor.engine;

import com.soldanor.p.text.Item;

/** The values that stand for a field with no real value in an update. */
public final class FieldType {

    /** The field is not sent. */
    public static final Item SKIPPED = new Item("");
    /** The field is null. */
    public static final Item NULL_VALUE = new Item("");
    /** The field is the empty string. */
    public static final Item EMPTY_VALUE = new Item("");

    private FieldType() {
    }
}
