package com.soldanor.metadata.bridge;

/**
 * The metadata a table of subscriptions is served under: the adapter set (and the category of
 * metadata looked up in it). The first commit names this one value MetadataProvider, ItemData
 * and Context; Context is kept.
 */
public class Context {

    /** The adapter set's name, handed to the metadata reader as the context of its questions. */
    public final String id;
    public final AdapterSetContext adapterSet;

    public Context(AdapterSetContext adapterSet) {
        this.id = adapterSet.name;
        this.adapterSet = adapterSet;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Context && ((Context) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
