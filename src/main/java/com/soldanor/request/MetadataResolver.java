/*
 * Resolves a constraint snapshot to a metadata context by asking the provider registry for the
 * entry that matches the adapter set given at construction and the snapshot's string value.
 */
package com.soldanor.request;

import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.metadata.bridge.MetadataProviderRegistry;
import com.soldanor.values.Snapshot;
import com.soldanor.values.SnapshotVisitor;

/** Finds the metadata a request's constraint names: the category of the request's adapter set. */
class MetadataResolver implements SnapshotVisitor<Context> {

    private final SubscriptionRequest request;
    private final AdapterSetContext adapterSet;

    MetadataResolver(SubscriptionRequest request, AdapterSetContext adapterSet) {
        this.request = request;
        this.adapterSet = adapterSet;
    }

    /**
     * Each visit does a new registry lookup and caches nothing, so a registry change shows on the
     * next call.
     */
    @Override
    public Context visit(Snapshot constraint) {
        return MetadataProviderRegistry.getInstance().find(adapterSet, constraint.getValue());
    }
}
