package com.soldanor.interfaces.metadata;

import java.io.File;
import java.util.Map;

/** The base class for metadata adapters: it takes no parameters and keeps every default rule. */
public abstract class MetadataProviderAdapter implements MetadataProvider {

    @Override
    public void init(Map params, File configDir) throws MetadataProviderException {
    }
}
