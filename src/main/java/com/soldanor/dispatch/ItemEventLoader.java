/*
 * Gives a field's raw value by name, read straight from the wrapped event with no conversion or
 * caching.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.data.ItemEvent;

/** Loads field values from an {@link ItemEvent}. */
class ItemEventLoader implements ValueLoader {

    private final ItemEvent event;

    ItemEventLoader(ItemEvent event) {
        this.event = event;
    }

    @Override
    public Object getValue(String name) {
        return event.getValue(name);
    }
}
