/*
 * Reads each field value straight from the wrapped event, by name, at the moment it is asked for.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.data.OldItemEvent;

/** Loads field values from an {@link OldItemEvent}. */
class OldItemEventLoader implements ValueLoader {

    private final OldItemEvent event;

    OldItemEventLoader(OldItemEvent event) {
        this.event = event;
    }

    @Override
    public Object getValue(String name) {
        return event.getValue(name);
    }
}
