package com.soldanor.adapters.metadata;

import com.soldanor.interfaces.metadata.MetadataProviderAdapter;

/**
 * A metadata adapter base class of the server that adapter writers may extend like
 * {@link MetadataProviderAdapter}; the metadata binder treats the two alike.
 */
public class LiteralBasedProvider extends MetadataProviderAdapter {
}
