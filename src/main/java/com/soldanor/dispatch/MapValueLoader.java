package com.soldanor.dispatch;

import java.util.HashMap;

/** Loads field values from a map of raw values. */
class MapValueLoader implements ValueLoader {

    private final HashMap values;

    MapValueLoader(HashMap values) {
        this.values = new HashMap(values);
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }
}
