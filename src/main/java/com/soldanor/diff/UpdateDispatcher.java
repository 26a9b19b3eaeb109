/*
 * Holds a subscription's updates in a list until flush moves them, in write order, into a caller's
 * buffer, or cancel drops them. The id and item info serve only the debug log.
 */
package com.soldanor.diff;

import com.soldanor.connection.Logger;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.engine.subscription.ItemInfo;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.transport.config.ChannelContext;

import java.util.ArrayList;
import java.util.List;

/** Writes a subscription's updates to the session's stream: they wait until flushed. */
class UpdateDispatcher {

    private final int id;
    private final ItemInfo info;
    private final Logger logger;
    private final List<Snapshot> pending = new ArrayList<>();

    private UpdateDispatcher(int id, ItemInfo info, Logger logger) {
        this.id = id;
        this.info = info;
        this.logger = logger;
    }

    static UpdateDispatcher create(int id, ItemInfo context, ItemInfo info, ChannelContext channel, Logger logger) {
        return new UpdateDispatcher(id, info, logger);
    }

    void write(Snapshot update) {
        pending.add(update);
    }

    int pendingWrites() {
        return pending.size();
    }

    /** Moves the waiting updates to the stream's buffer. */
    void flush(List<Snapshot> buffer, Mode options) {
        // The logger may be null, and the check also avoids building the message when debug is
        // off.
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Item " + info.getName() + " (" + id + "): " + pending.size() + " updates in " + options);
        }
        buffer.addAll(pending);
        // Clearing after copying sends each update to one buffer once, so a second flush adds
        // nothing.
        pending.clear();
    }

    /** Drops the waiting updates. */
    void cancel() {
        pending.clear();
    }
}
