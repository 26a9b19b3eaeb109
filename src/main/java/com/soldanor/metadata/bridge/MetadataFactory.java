/*
 * Keeps one MetadataContext per Context in a concurrent map, and lookup creates it on first
 * request. Context equality is by id, so contexts that share an adapter-set name share one
 * MetadataContext.
 */
package com.soldanor.metadata.bridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the {@link MetadataContext} of a {@link Context}. */
public class MetadataFactory {

    private static final MetadataFactory instance = new MetadataFactory();

    private final Map<Context, MetadataContext> contexts = new ConcurrentHashMap<>();

    public static MetadataFactory getInstance() {
        return instance;
    }

    public MetadataContext lookup(Context context) {
        return contexts.computeIfAbsent(context, MetadataContext::new);
    }
}
