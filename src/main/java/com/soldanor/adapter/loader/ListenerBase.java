package com.soldanor.adapter.loader;

import com.soldanor.metadata.bridge.ProviderKinds;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * What the metadata and data listeners share: the adapter they hold, either handed over by the
 * loader or created from its descriptor entry with the adapter set's class loaders.
 */
public abstract class ListenerBase {

    protected final ProviderLoader loader;
    private final ModelSpec spec;
    private final File dir;
    private final ClassLoader classLoader;
    private Object instance;
    private LoaderException error;

    ListenerBase(ProviderLoader loader, Object instance) {
        this.loader = loader;
        this.spec = null;
        this.dir = null;
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.instance = instance;
    }

    /** The built-in adapter classes come through the system loader chain, when there is one. */
    ListenerBase(ProviderLoader loader, ModelSpec spec, File dir, ProviderClassLoader fileLoader,
            ProviderClassLoader systemLoader, Metatable context) {
        this.loader = loader;
        this.spec = spec;
        this.dir = dir;
        this.classLoader = systemLoader != null && ProviderKinds.isBuiltIn(spec.kind) ? systemLoader : fileLoader;
        context.register(this);
    }

    /** The adapter's type, which the class named in the descriptor must implement. */
    abstract Class<?> getAdapterType();

    /** "data adapter X" or "metadata adapter", for the error messages. */
    abstract String describe();

    /** Loads the adapter class and creates the adapter; a failure is kept, see {@link #getError}. */
    synchronized void load() {
        if (instance != null || spec == null || error != null) {
            return;
        }
        try {
            Class<?> type = Class.forName(spec.kind, true, classLoader);
            if (!getAdapterType().isAssignableFrom(type)) {
                throw new LoaderException(describe() + ": class " + spec.kind + " is not a "
                        + getAdapterType().getSimpleName());
            }
            instance = call(() -> type.getDeclaredConstructor().newInstance());
        } catch (ClassNotFoundException e) {
            error = new LoaderException(describe() + ": class " + spec.kind + " not found", e);
        } catch (LoaderException e) {
            error = e;
        } catch (Exception | LinkageError e) {
            error = new LoaderException(describe() + ": class " + spec.kind + " cannot be created: " + e, e);
        }
    }

    synchronized LoaderException getError() {
        return error;
    }

    /** Loads the adapter if needed; throws the kept failure. */
    synchronized Object getAdapter() throws LoaderException {
        load();
        if (error != null) {
            throw error;
        }
        return instance;
    }

    /** True when the adapter was created from the descriptor and so still needs its init. */
    boolean isDeclared() {
        return spec != null;
    }

    /** The adapter set folder, given to the adapter's init. */
    File getDir() {
        return dir;
    }

    /** Runs the work with the adapter's class loader as the thread's context class loader. */
    <T> T call(Callable<T> work) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return work.call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
