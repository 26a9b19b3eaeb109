package com.soldanor.adapter.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * The register of every adapter the loader declares, across the adapter sets. Each adapter set
 * has a context of its own (see {@link #forSet}); adapters declared on the register itself are
 * shared by the sets. {@link #build()} creates every adapter.
 */
public class Metatable {

    private final Metatable root;
    private final String setName;
    private final List<ListenerBase> shared;
    private final List<ListenerBase> members;

    public Metatable() {
        this.root = this;
        this.setName = null;
        this.shared = new ArrayList<>();
        this.members = new ArrayList<>();
    }

    private Metatable(Metatable root, String setName) {
        this.root = root;
        this.setName = setName;
        this.shared = null;
        this.members = null;
    }

    /** The context of one adapter set. */
    Metatable forSet(String name) {
        return new Metatable(root, name);
    }

    String getSetName() {
        return setName;
    }

    void register(ListenerBase listener) {
        synchronized (root) {
            (setName == null ? root.shared : root.members).add(listener);
        }
    }

    /**
     * Loads the class of every adapter and creates it. The failure of an adapter set's adapter
     * is kept by its listener, so that only that set is left out when the sets are mounted; the
     * failure of a shared adapter stops the loading.
     */
    public void build() throws MetatableException {
        synchronized (root) {
            for (ListenerBase listener : root.members) {
                listener.load();
            }
            for (ListenerBase listener : root.shared) {
                listener.load();
                LoaderException error = listener.getError();
                if (error != null) {
                    throw new MetatableException(error.getMessage(), error.getCause());
                }
            }
        }
    }
}
