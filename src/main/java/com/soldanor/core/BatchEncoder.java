package com.soldanor.core;

import com.soldanor.p.text.Item;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.subscription.ItemRef;

import java.util.ArrayList;

/**
 * Writes subscription commands for a peer. Each command is first written apart; it moves to the
 * output only while the output stays within the length given to {@link #initialize}.
 */
public abstract class BatchEncoder {

    private long maxLength;

    public void initialize(long length, long threshold) {
        this.maxLength = length;
    }

    public void ensureTempBuffer(long length, long threshold) {
        this.maxLength = length;
    }

    public void release() {
    }

    public void reset() {
    }

    public void clearBuffers() {
    }

    public boolean isEmpty() {
        return pendingNanos() == 0;
    }

    protected long getMaxLength() {
        return maxLength;
    }

    /** Writes the setup command of a subscription and its items line; false when the output is full. */
    public boolean setup(ItemRef ref, ArrayList<Item> fields, int requestId) {
        encodeSetup(ref, fields, false, requestId);
        return transfer();
    }

    public boolean items(ItemRef ref, ArrayList<Item> fields) {
        encodeItems(ref, fields, false);
        return transfer();
    }

    public boolean subscribe(ItemRef ref) {
        encodeSubscribe(ref);
        return transfer();
    }

    public boolean unsubscribe(ItemRef ref) {
        encodeUnsubscribe(ref);
        return transfer();
    }

    public void command(Request request) {
        encodeCommand(request);
    }

    public void context(Context ctx) {
        appendTo(ctx);
    }

    private boolean transfer() {
        if (!hasRoom()) {
            return false;
        }
        transferTemp();
        return true;
    }

    protected abstract void encodeSetup(ItemRef ref, ArrayList<Item> fields, boolean onlyKeys, int reqId);

    protected abstract void encodeItems(ItemRef ref, ArrayList<Item> fields, boolean onlyKeys);

    protected abstract void encodeUnsubscribe(ItemRef ref);

    protected abstract void encodeSubscribe(ItemRef ref);

    protected abstract boolean hasRoom();

    protected abstract int transferTemp();

    protected abstract void encodeCommand(Request request);

    protected abstract void appendTo(Context ctx);

    public abstract MessageWriter getOutBuffer();

    public abstract long pendingNanos();
}
