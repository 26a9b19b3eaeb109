package com.soldanor.dispatch;

import java.util.Map;

/** Loads field values from the map a data adapter sent. */
class MapDataLoader implements ValueLoader {

    private final Map data;

    MapDataLoader(Map data) {
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }
}
