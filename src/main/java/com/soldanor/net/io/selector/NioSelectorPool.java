package com.soldanor.net.io.selector;

import com.soldanor.init.Logger;
import com.soldanor.io.request.ChannelException;
import com.soldanor.net.selector.ChannelHandler;
import com.soldanor.net.selector.LoopStats;
import com.soldanor.net.selector.SelectStats;
import com.soldanor.net.selector.SelectorLoop;
import com.soldanor.values.core.Monitor;
import com.soldanor.values.core.ServiceRegistry;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

/**
 * The selector loop that watches the client connections, on a thread of its own: it wakes the
 * thread serving a connection when its channel is ready, and closes the connections that stay
 * idle or break.
 */
public final class NioSelectorPool {

    private static final Logger log = Logger.getLogger("com.soldanor.net.selector");

    private static NioSelectorPool instance;

    private final SelectorLoop loop;
    private final Monitor monitor = ServiceRegistry.getInstance().createMonitor();
    private final LoopStats stats = new LoopStats();
    private final Queue<Runnable> registrations = new ConcurrentLinkedQueue<>();
    /** When the oldest registration still queued was queued; 0 with none. */
    private volatile long pendingSince;

    private NioSelectorPool(String name) throws IOException {
        loop = new SelectorLoop(name, stats, true, false);
        Thread thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The pool, started on first use. */
    public static synchronized NioSelectorPool getInstance() throws IOException {
        if (instance == null) {
            instance = new NioSelectorPool("selector");
        }
        return instance;
    }

    /** Watches the channel of the connection from now on; the loop's thread registers it. */
    public void register(ChannelHandler connection) throws IOException {
        CompletableFuture<Boolean> registered = new CompletableFuture<>();
        if (registrations.isEmpty()) {
            pendingSince = System.currentTimeMillis();
        }
        registrations.add(() -> {
            try {
                registered.complete(connection.register(loop.getSelector(), 0));
            } catch (IOException | RuntimeException e) {
                registered.completeExceptionally(e);
            }
        });
        loop.getSelector().wakeup();
        try {
            if (!registered.get()) {
                throw new ChannelException("Connection closed before it was registered");
            }
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ChannelException("Interrupted while registering");
        }
    }

    /** The registrations waiting for the selector thread, and how long the oldest has waited. */
    public WriteStats getWriteStats() {
        long since = pendingSince;
        return new WriteStats(registrations.size(), since == 0 ? 0 : System.currentTimeMillis() - since);
    }

    /** The selectors watching at least one connection now. */
    public int getActiveSelectors() {
        return loop.getSelector().keys().isEmpty() ? 0 : 1;
    }

    /** The selectors of the pool: it runs one loop. */
    public int getSelectorCount() {
        return 1;
    }

    private void run() {
        SelectStats selectStats = new SelectStats();
        while (true) {
            try {
                for (Runnable registration; (registration = registrations.poll()) != null; ) {
                    registration.run();
                }
                pendingSince = 0;
                loop.doSelect(selectStats, null, monitor);
                Set<SelectionKey> selected = loop.getSelector().selectedKeys();
                for (SelectionKey key : selected) {
                    if (key.attachment() instanceof ChannelHandler) {
                        ((ChannelHandler) key.attachment()).ready(key);
                    }
                }
                selected.clear();
            } catch (IOException | RuntimeException e) {
                log.error("Selector round failed", e);
            }
        }
    }
}
