package com.soldanor.metadata.bridge;

/** The name of a data adapter: its own name under the key of its adapter set, if any. */
public final class DataKey {

    private final DataKey parent;
    private final String name;

    private DataKey(DataKey parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public static DataKey root(String name) {
        return new DataKey(null, name);
    }

    public static DataKey child(DataKey parent, String name) {
        return new DataKey(parent, name);
    }

    /** The last part of the key: the data adapter's (or adapter set's) own name. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataKey && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return parent == null ? name : parent + "/" + name;
    }
}
