package com.soldanor.metadata.bridge;

/** The name under which a metadata adapter is bound: the name of its adapter set. */
public final class MetadataKey {

    public final String name;

    private MetadataKey(String name) {
        this.name = name;
    }

    public static MetadataKey of(String name) {
        return new MetadataKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
