package com.soldanor.p.text;

import java.util.HashMap;

import com.soldanor.values.Snapshot;

/**
 * Request parameters by name; a later value replaces an earlier one of the same name.
 */
public final class ParameterMap {

    private final HashMap<String, Snapshot> values = new HashMap<>();

    public void put(Snapshot name, Snapshot value) {
        values.put(name.asString(), value);
    }

    public Snapshot get(String name) {
        return values.get(name);
    }
}
