package com.soldanor.adapters;

import com.soldanor.interfaces.metadata.MetadataProviderAdapter;

/** The server's own metadata adapter for its default adapter set: it keeps every default rule. */
public class DefaultMetadataProvider extends MetadataProviderAdapter {

    public DefaultMetadataProvider() {
    }
}
