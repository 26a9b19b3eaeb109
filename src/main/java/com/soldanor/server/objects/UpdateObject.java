/*
 * Holds one shared subscription's adapter, request, key and trace, plus a closed state that is set
 * once and never cleared. The key given at construction can be replaced by stage, and unsubscribe
 * passes whatever key is current to the data adapter, so a stage before unsubscribe changes which
 * key the adapter gets. Closing only records the cause and does not unsubscribe.
 */
package com.soldanor.server.objects;

import com.soldanor.diagnostics.logging.TraceContext;
import com.soldanor.engine.data.DataAdapter;
import com.soldanor.server.requests.ItemRequest;

/** A shared subscription to a data adapter: staged under its key, closed once, then unsubscribed. */
public class UpdateObject {

    private final DataAdapter dataAdapter;
    private final ItemRequest request;
    /**
     * Taken when the object is constructed, in epoch milliseconds.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Volatile, so the getters can read these fields without the lock that close takes.
     */
    private volatile String key;
    private volatile TraceContext trace;
    private volatile boolean closed;
    private volatile ClientSession closingSession;
    private volatile boolean released;

    public UpdateObject(String key, DataAdapter dataAdapter, ItemRequest request) {
        this.key = key;
        this.dataAdapter = dataAdapter;
        this.request = request;
    }

    /** Takes the key it was registered under and its trace. */
    public void stage(String key, TraceContext trace) {
        this.key = key;
        this.trace = trace;
    }

    /** Closes it for the given cause; false if it was closed already. */
    public synchronized boolean close(ClientSession cause, boolean force, boolean wait, boolean notifyClose) {
        // close is synchronized, so of concurrent callers only the first gets true and sets the
        // cause; later callers leave closingSession as it was.
        if (closed) {
            return false;
        }
        closed = true;
        closingSession = cause;
        return true;
    }

    public void unsubscribe() {
        dataAdapter.unsubscribe(key);
    }

    public boolean isClosed() {
        return closed;
    }

    public String getKey() {
        return key;
    }

    public long getStartTime() {
        return startTime;
    }

    public TraceContext getTrace() {
        return trace;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public ClientSession getClosingSession() {
        return closingSession;
    }

    public String getDescription() {
        // Items joined by single spaces: {"a","b"} gives "a b".
        return String.join(" ", request.getItems());
    }

    public DataAdapter getDataAdapter() {
        return dataAdapter;
    }

    public ItemRequest getRequest() {
        return request;
    }
}
