package com.soldanor.dispatch;

/** The kinds of child an {@link IndexedSlot} has, one slot each. */
enum SlotType {
    SNAPSHOT, UPDATE, END_OF_SNAPSHOT, CLEAR;

    static SlotType[] all() {
        return values();
    }
}
