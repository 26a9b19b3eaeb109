package com.soldanor.metadata.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The metadata {@link Context}s of the adapter sets, one per set and category. */
public class MetadataProviderRegistry {

    private static final MetadataProviderRegistry instance = new MetadataProviderRegistry();

    private final Map<String, Context> contexts = new ConcurrentHashMap<>();

    public static MetadataProviderRegistry getInstance() {
        return instance;
    }

    /** The context of the adapter set for the category; null when the set has no metadata adapter. */
    public Context find(AdapterSetContext adapterSet, String category) {
        if (adapterSet.provider == null) {
            return null;
        }
        return contexts.computeIfAbsent(adapterSet.name + '\n' + category, k -> new Context(adapterSet));
    }
}
