/*
 * Read-only view over a FlowControlConfig, built either from the given values or by wrapping an
 * existing config; every getter reads straight from that single state object.
 */
package com.soldanor.buffer2;

import com.soldanor.client.SessionParams;

public final class ItemView {
    private final FlowControlConfig state;

    public ItemView(final SessionParams reference, final long lastTimestamp, final long interval, final long window, final long bound, final boolean validity) {
        this.state = new FlowControlConfig(reference, lastTimestamp, interval, window, bound, validity);
    }

    public ItemView(final FlowControlConfig state) {
        this.state = state;
    }

    public boolean isValid() {
        return this.state.isEnabled();
    }

    public long getValue() {
        // The check runs only when assertions are enabled for the Settings class; with them
        // disabled, an invalid view still returns the options value.
        if (!ItemView.assertionsDisabled && !this.isValid()) {
            throw new AssertionError();
        }
        return FlowControlConfig.getOptions(this.state);
    }

    public boolean hasData() {
        return this.state.isReady();
    }

    public long getSize() {
        // The reported size depends on readiness: a state that is not ready yields its window, and
        // a ready one yields its bound.
        if (!this.state.isReady()) {
            return FlowControlConfig.getWindow(this.state);
        }
        return FlowControlConfig.getBound(this.state);
    }

    public long getOffset() {
        return FlowControlConfig.getOffset(this.state);
    }

    /**
     * Returns the same instance, not a copy.
     */
    public ItemView asView() {
        return this;
    }

    /**
     * Gives code in the same package direct access to the wrapped state, bypassing the public
     * getters.
     */
    static FlowControlConfig getState(final ItemView itemView) {
        return itemView.state;
    }

    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !Settings.class.desiredAssertionStatus();
    }
}
