package com.soldanor.engine.subscription;

import com.soldanor.interfaces.metadata.Mode;

/** What a session's delivery of an item needs to know: its name, least interval and mode. */
public class ItemInfo {

    private final String name;
    private final long interval;
    private final Mode mode;

    public ItemInfo(String name, long interval, Mode mode) {
        this.name = name;
        this.interval = interval;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    /** The least time between two updates, in ms; 0 means unlimited. */
    public long getInterval() {
        return interval;
    }

    /** The options updates are split and written with: the subscription's mode. */
    public Mode getOptions() {
        return mode;
    }
}
