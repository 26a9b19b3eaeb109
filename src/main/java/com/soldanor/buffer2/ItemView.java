package com.soldanor.buffer2;

import com.soldanor.requests.ItemReference;

public final class ItemView {
    private final FlowControlConfig state;

    public ItemView(final ItemReference reference, final long lastTimestamp, final long interval, final long window, final long bound, final boolean validity) {
        this.state = new FlowControlConfig(reference, lastTimestamp, interval, window, bound, validity);
    }

    public ItemView(final FlowControlConfig state) {
        this.state = state;
    }

    public boolean isValid() {
        return this.state.isEnabled();
    }

    public long getValue() {
        if (!ItemView.assertionsDisabled && !this.isValid()) {
            throw new AssertionError();
        }
        return FlowControlConfig.getOptions(this.state);
    }

    public boolean hasData() {
        return FlowControlConfig.isReady(this.state);
    }

    public long getSize() {
        if (!FlowControlConfig.isReady(this.state)) {
            return FlowControlConfig.getWindow(this.state);
        }
        return FlowControlConfig.getBound(this.state);
    }

    public long getOffset() {
        return FlowControlConfig.getOffset(this.state);
    }

    public ItemView asView() {
        return this;
    }

    static FlowControlConfig getState(final ItemView itemView) {
        return itemView.state;
    }

    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !Settings.class.desiredAssertionStatus();
    }
}
