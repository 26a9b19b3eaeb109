package com.soldanor.values.session;

import com.soldanor.init.GuardRegistry;
import com.soldanor.init.LogLevel;
import com.soldanor.init.StartupGuard;
import com.soldanor.values.flow.Output;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

/**
 * The context a pool is made for: its name, the level its task failures are logged at, whether
 * it is secure and concurrent, and the parent context whose pool output its own adds into.
 */
public class InitContext {
    public final String name;
    /** The level task failures are logged at; null for a silent context. */
    public final LogLevel level;
    public final boolean secure;
    public final boolean concurrent;
    public final InitContext parent;
    /** The outputs of the pools built on this context. */
    public final Collection<Output> store = new ConcurrentLinkedQueue<>();
    /** The tasks of a non-concurrent context wait their turn in the pool's queue. */
    public final boolean queued;
    /** A silent context neither logs nor reports the failures of its tasks. */
    public final boolean silent;

    protected boolean subscribed;
    protected boolean stopped;
    /** Stays null: no pool here holds keys. */
    protected String[] keys;

    public InitContext(String name, LogLevel level, boolean secure, boolean concurrent, InitContext parent) {
        this.name = name;
        this.level = level;
        this.secure = secure;
        this.concurrent = concurrent;
        this.parent = parent;
        this.queued = !concurrent;
        this.silent = level == null;
    }

    static StartupGuard[] guards() {
        return GuardRegistry.current();
    }

    /** A plain context has no pool to run. */
    public boolean isEnabled() {
        return false;
    }

    public TransportBase asTransport() {
        return null;
    }

    public boolean supports(Feature feature) {
        try {
            return SSLContext.getDefault() != null;
        }
        catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
