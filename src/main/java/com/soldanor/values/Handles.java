/*
 * Counts open handles per channel: open bumps the channel's counter, made on first use, and a
 * handle's single release lowers it.
 */
package com.soldanor.values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens {@link Handle}s and counts the open ones per channel. */
public final class Handles {

    private static final Map<String, AtomicInteger> open = new ConcurrentHashMap<>();

    private Handles() {
    }

    public static Handle open(String channel, String name) {
        open.computeIfAbsent(channel, c -> new AtomicInteger()).incrementAndGet();
        return new Handle(channel, name);
    }

    static void closed(Handle handle) {
        // The counter exists because open created it for this channel.
        open.get(handle.channel).decrementAndGet();
    }
}
