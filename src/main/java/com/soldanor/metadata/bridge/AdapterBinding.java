package com.soldanor.metadata.bridge;

import com.soldanor.adapter.loader.DataListener;
import com.soldanor.adapter.loader.MetadataListener;

/**
 * A data adapter with its own metadata adapter, loaded once and bound into adapter sets by
 * name (the server's internal adapter and the shared models).
 */
public class AdapterBinding {

    public final DataListener data;
    public final MetadataListener metadata;
    public final DataKey key;

    public AdapterBinding(DataListener data, MetadataListener metadata, DataKey key) {
        this.data = data;
        this.metadata = metadata;
        this.key = key;
    }
}
