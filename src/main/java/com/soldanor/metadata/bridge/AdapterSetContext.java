package com.soldanor.metadata.bridge;

import com.soldanor.interfaces.metadata.MetadataProvider;

/** An adapter set as the sessions opened on it see it: its name and its metadata adapter. */
public class AdapterSetContext {

    public final String name;
    public final MetadataProvider provider;

    public AdapterSetContext(String name, MetadataProvider provider) {
        this.name = name;
        this.provider = provider;
    }
}
