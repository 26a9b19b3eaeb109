package com.soldanor.metadata.bridge;

import com.soldanor.adapter.loader.DataListener;
import com.soldanor.adapter.loader.LoaderException;
import com.soldanor.adapter.loader.MetadataListener;
import com.soldanor.init.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An adapter set as the server serves it: its metadata adapter and its data adapters by name.
 * Mounting starts the adapters; a set that fails to mount is left out with a logged error,
 * unless it is one of the server's default sets, which the server cannot start without.
 */
public class MountPoint {

    private final boolean isDefault;
    private String name;
    private MetadataListener metadata;
    private final Map<String, DataListener> data = new LinkedHashMap<>();
    private volatile boolean mounted;
    private volatile String failure;

    public MountPoint(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void bindMetadata(MetadataListener listener, MetadataKey key) {
        this.metadata = listener;
        this.name = key.name;
    }

    public void bindData(DataListener listener, DataKey key) {
        data.put(key.getName(), listener);
    }

    public DataKey getKey() {
        return DataKey.root(name);
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public boolean containsTable(String dataAdapterName) {
        return data.containsKey(dataAdapterName);
    }

    public MetadataListener getMetadataListener() {
        return metadata;
    }

    /** The data adapters of the set by name. */
    public Map<String, DataListener> getDataListeners() {
        return Collections.unmodifiableMap(data);
    }

    /** True once the set's adapters have started. */
    public boolean isMounted() {
        return mounted;
    }

    /** Why the set could not be mounted, or null. */
    public String getFailure() {
        return failure;
    }

    /** Starts the metadata adapter, then each data adapter. */
    public void mount(Logger logger) throws MountException {
        try {
            if (metadata == null) {
                throw new LoaderException("Adapter set " + name + " has no metadata adapter");
            }
            metadata.mount(name);
            for (DataListener listener : data.values()) {
                listener.mount(name);
            }
            mounted = true;
            logger.info("Adapter set " + name + " mounted with data adapters " + data.keySet());
        } catch (LoaderException e) {
            failure = e.getMessage();
            if (isDefault) {
                throw new MountException(failure, e.getCause());
            }
            logger.error("Adapter set " + name + " not mounted: " + failure, e.getCause());
        }
    }

    /** Starts an adapter shared by the adapter sets; the sets cannot do without it. */
    public static void mountAdapter(AdapterBinding binding, Logger logger) throws BindingException {
        try {
            binding.metadata.mount(binding.key.getName());
            binding.data.mount(binding.key.getName());
            logger.info("Adapter " + binding.key + " mounted");
        } catch (LoaderException e) {
            throw new BindingException(e.getMessage(), e.getCause());
        }
    }
}
