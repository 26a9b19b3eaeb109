package com.soldanor.metadata.bridge;

/** The state of the metadata behind a {@link Context}. */
public class MetadataContext {

    private final Context context;

    MetadataContext(Context context) {
        this.context = context;
    }

    /** True while the adapter set has a metadata adapter to ask. */
    public boolean isActive() {
        return context.adapterSet.provider != null;
    }
}
