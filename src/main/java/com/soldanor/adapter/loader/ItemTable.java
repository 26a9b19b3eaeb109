package com.soldanor.adapter.loader;

import com.soldanor.metadata.bridge.AdapterBinding;
import com.soldanor.metadata.bridge.DataKey;
import com.soldanor.metadata.bridge.MetadataKey;
import com.soldanor.metadata.bridge.MountPoint;

/** One adapter set while the loader builds it; the result is its {@link MountPoint}. */
public class ItemTable {

    private final String name;
    private final Metatable context;
    private final boolean plain;
    private final MountPoint mountPoint = new MountPoint(false);

    private ItemTable(String name, Metatable context, boolean plain) {
        this.name = name;
        this.context = context;
        this.plain = plain;
    }

    /** @param plain the set declares no metadata adapter and uses the server's default one */
    public static ItemTable create(String name, Metatable metatable, boolean plain) {
        return new ItemTable(name, metatable.forSet(name), plain);
    }

    public MountPoint getMountPoint() {
        return mountPoint;
    }

    public boolean isPlain() {
        return plain;
    }

    public Metatable getMetadataContext() {
        return context;
    }

    public Metatable getDataContext() {
        return context;
    }

    public DataKey getDataKey() {
        return DataKey.root(name);
    }

    public void bindMetadata(MetadataListener listener, MetadataKey key) {
        mountPoint.bindMetadata(listener, key);
    }

    public void bindData(DataListener listener, DataKey key) {
        mountPoint.bindData(listener, key);
    }

    /** Binds a shared adapter's data adapter into this set under the given name. */
    public void bindAdapter(String dataAdapterName, AdapterBinding binding) {
        mountPoint.bindData(binding.data, DataKey.child(getDataKey(), dataAdapterName));
    }
}
