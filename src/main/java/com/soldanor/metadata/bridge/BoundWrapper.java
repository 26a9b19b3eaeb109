/*
 * Wraps a metadata adapter wrapper so that getAllowedBufferSize can be routed to an older method
 * form. On each call it asks MetadataBinder for the method bound to the ProviderBindings form. If
 * there is none, the wrapped wrapper answers; otherwise the bound method is invoked reflectively
 * on the provider.
 */
package com.soldanor.metadata.bridge;

import com.soldanor.values.ProviderWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A metadata adapter wrapper that calls the method form the binder bound on the adapter, when
 * it bound one, and the current form otherwise.
 */
class BoundWrapper extends ProviderWrapper {

    /**
     * Resolved when the class loads; if the form is missing, the class fails to initialize with
     * ExceptionInInitializerError.
     */
    private static final Method BUFFER_SIZE_FORM = formOf("getAllowedBufferSize", String.class, String.class);

    private final MetadataBinder binder;
    private final ProviderWrapper wrapped;

    BoundWrapper(MetadataBinder binder, ProviderWrapper wrapped) {
        super(wrapped.getProvider());
        this.binder = binder;
        this.wrapped = wrapped;
    }

    @Override
    public int getAllowedBufferSize(String user, String item, String sessionId) {
        Method bound = MetadataBinder.boundMethodFor(binder, BUFFER_SIZE_FORM);
        if (bound == null) {
            return wrapped.getAllowedBufferSize(user, item, sessionId);
        }
        // The bound form takes no session id, so only the user and the item are passed, and the
        // result is unboxed from Integer.
        return (Integer) call(bound, user, item);
    }

    private Object call(Method method, Object... args) {
        try {
            return method.invoke(getProvider(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method formOf(String name, Class<?>... parameterTypes) {
        try {
            return ProviderBindings.class.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
