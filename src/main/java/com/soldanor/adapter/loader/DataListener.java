package com.soldanor.adapter.loader;

import com.soldanor.dispatch.AbstractItemUpdater;
import com.soldanor.dispatch.ItemState;
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.data.DataProviderException;
import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;
import com.soldanor.metadata.bridge.DataKey;
import com.soldanor.values.session.TransportBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's hold on a data adapter: it starts the adapter, hands it the listener its events
 * go through, and subscribes and unsubscribes its items, keeping the state of each.
 */
public class DataListener extends ListenerBase {

    private final String name;
    private final boolean queued;
    private final Map<String, ItemState> items = new ConcurrentHashMap<>();
    private volatile DataProvider provider;

    /**
     * An adapter that the loader made and starts itself.
     *
     * @param queued the adapter's events go through the transport's pool, one lane per item;
     *            else they are applied in the adapter's thread
     */
    public DataListener(ProviderLoader loader, DataProvider provider, String key, boolean queued) {
        super(loader, provider);
        this.name = key;
        this.queued = queued;
    }

    /** An adapter named in a descriptor, created with the set's class loaders; its events are queued. */
    public DataListener(ProviderLoader loader, ModelSpec spec, DataKey key, File dir, ProviderClassLoader fileLoader,
            ProviderClassLoader systemLoader, Metatable context) {
        super(loader, spec, dir, fileLoader, systemLoader, context);
        this.name = key.toString();
        this.queued = true;
    }

    @Override
    Class<?> getAdapterType() {
        return DataProvider.class;
    }

    @Override
    String describe() {
        return "data adapter " + name;
    }

    public String getName() {
        return name;
    }

    /** Starts the adapter (init, when it comes from a descriptor) and hands it its listener. */
    public synchronized void mount(String adapterSetName) throws LoaderException {
        if (provider != null) {
            return;
        }
        DataProvider adapter = (DataProvider) getAdapter();
        TransportBase transport = queued ? loader.getTransport() : null;
        try {
            call(() -> {
                if (isDeclared()) {
                    adapter.init(new HashMap<String, String>(), getDir());
                }
                adapter.setListener(new Updater(transport));
                return null;
            });
        } catch (DataProviderException e) {
            throw new LoaderException(describe() + " of adapter set " + adapterSetName + " failed to start: "
                    + e.getMessage(), e);
        } catch (Exception | LinkageError e) {
            throw new LoaderException(describe() + " of adapter set " + adapterSetName + " failed to start: " + e, e);
        }
        provider = adapter;
    }

    /**
     * Asks the adapter for the item's events; they reach the returned state. The adapter is
     * asked for a snapshot first.
     */
    public ItemState subscribe(String item) throws SubscriptionException, FailureException {
        ItemState state = new ItemState(item);
        if (items.putIfAbsent(item, state) != null) {
            throw new SubscriptionException("Item " + item + " is already subscribed to " + describe());
        }
        try {
            call(() -> {
                if (provider instanceof SmartDataProvider) {
                    ((SmartDataProvider) provider).subscribe(item, state.getHandle(), true);
                } else {
                    provider.subscribe(item, true);
                }
                return null;
            });
        } catch (SubscriptionException | FailureException | RuntimeException e) {
            items.remove(item);
            state.close();
            throw e;
        } catch (Exception e) {
            items.remove(item);
            state.close();
            throw new FailureException(describe() + ": " + e);
        }
        return state;
    }

    /** Stops the item's events; later events for it are dropped. */
    public void unsubscribe(String item) throws SubscriptionException, FailureException {
        ItemState state = items.remove(item);
        if (state == null) {
            throw new SubscriptionException("Item " + item + " is not subscribed to " + describe());
        }
        state.close();
        try {
            call(() -> {
                provider.unsubscribe(item);
                return null;
            });
        } catch (SubscriptionException | FailureException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new FailureException(describe() + ": " + e);
        }
    }

    /** The state of a subscribed item, or null. */
    public ItemState getItem(String item) {
        return items.get(item);
    }

    /** The listener handed to the adapter: it finds the items among the subscribed ones. */
    private class Updater extends AbstractItemUpdater {

        Updater(TransportBase transport) {
            super(name, transport);
        }

        @Override
        protected ItemState createItem(String item) {
            return items.get(item);
        }
    }
}
