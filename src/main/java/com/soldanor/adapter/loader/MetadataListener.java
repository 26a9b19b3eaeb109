package com.soldanor.adapter.loader;

import com.soldanor.init.Reporter;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.metadata.bridge.MetadataBinder;
import com.soldanor.values.ProviderWrapper;

import java.io.File;
import java.util.HashMap;

/**
 * The server's hold on the metadata adapter of an adapter set: it starts the adapter and binds
 * its methods (see {@link MetadataBinder}), then hands out the wrapper the server calls it by.
 */
public class MetadataListener extends ListenerBase {

    private static final Reporter reporter = Reporter.create("com.soldanor", "adapters", "metadata");

    private final boolean isDefault;
    private boolean mounted;
    private MetadataBinder binder;

    /**
     * An adapter that the loader made and starts itself; null for an adapter set that has no
     * metadata adapter.
     */
    public MetadataListener(ProviderLoader loader, MetadataProvider provider, String name, boolean isDefault) {
        super(loader, provider);
        this.isDefault = isDefault;
    }

    /** An adapter named in a descriptor, created with the set's class loaders. */
    public MetadataListener(ProviderLoader loader, ModelSpec spec, File dir, ProviderClassLoader fileLoader,
            ProviderClassLoader systemLoader, Metatable context) {
        super(loader, spec, dir, fileLoader, systemLoader, context);
        this.isDefault = false;
    }

    @Override
    Class<?> getAdapterType() {
        return MetadataProvider.class;
    }

    @Override
    String describe() {
        return "metadata adapter";
    }

    /** True for the metadata adapter of one of the server's default adapter sets. */
    public boolean isDefault() {
        return isDefault;
    }

    /** Starts the adapter (init, when it comes from a descriptor) and binds its methods. */
    public synchronized void mount(String adapterSetName) throws LoaderException {
        if (mounted) {
            return;
        }
        MetadataProvider provider = (MetadataProvider) getAdapter();
        if (provider == null) {
            binder = new MetadataBinder();
        } else {
            if (isDeclared()) {
                try {
                    call(() -> {
                        provider.init(new HashMap<String, String>(), getDir());
                        return null;
                    });
                } catch (MetadataProviderException e) {
                    throw new LoaderException("metadata adapter " + provider.getClass().getName()
                            + " failed to start: " + e.getMessage(), e);
                } catch (Exception | LinkageError e) {
                    throw new LoaderException("metadata adapter " + provider.getClass().getName()
                            + " failed to start: " + e, e);
                }
            }
            binder = new MetadataBinder(provider, adapterSetName, reporter);
        }
        mounted = true;
    }

    /** The adapter as the server calls it, or null when the set has no metadata adapter or is not mounted. */
    public synchronized ProviderWrapper getWrapper() {
        return binder == null ? null : binder.createWrapper();
    }
}
