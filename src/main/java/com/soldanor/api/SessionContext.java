package com.soldanor.api;

/** The context of a buffer2.SessionEngine: the state code it stands for, and whether it changed since. */
public class SessionContext {

    public final int state;

    private volatile boolean modified;

    public SessionContext(int state) {
        this.state = state;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
