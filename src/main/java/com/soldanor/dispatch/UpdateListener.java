package com.soldanor.dispatch;

/** A session's end of an item's updates: it takes them, flushes them, and hears of failures. */
public interface UpdateListener {

    boolean isEnabled();

    String getOwnerName();

    void onUpdate(Snapshot event);

    void onFlush(boolean urgent);

    void onError(Throwable error);
}
