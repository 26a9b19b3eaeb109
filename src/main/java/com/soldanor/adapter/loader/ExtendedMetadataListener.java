package com.soldanor.adapter.loader;

import java.io.File;

/**
 * The metadata listener of an adapter set that also carries the server's internal data
 * adapter, bound into it when the internal adapters are on.
 */
public class ExtendedMetadataListener extends MetadataListener {

    public ExtendedMetadataListener(ProviderLoader loader, ModelSpec spec, File dir, ProviderClassLoader fileLoader,
            ProviderClassLoader systemLoader, Metatable context) {
        super(loader, spec, dir, fileLoader, systemLoader, context);
    }
}
