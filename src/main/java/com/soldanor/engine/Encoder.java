package com.soldanor.engine;

import com.soldanor.p.text.Item;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.subscription.ItemRef;

import java.util.ArrayList;

/**
 * Writes the updates of a session's stream as protocol text. Each update is first written into a
 * batch; it moves to the output only while the output stays within the limit given to
 * {@link #open}.
 */
public abstract class Encoder {

    private long limit;
    private long taskLimit;

    /** Opens the encoder: output up to {@code limit} bytes, batches sized for {@code taskLimit}. */
    public void open(long limit, long taskLimit) {
        this.limit = limit;
        this.taskLimit = taskLimit;
    }

    public void resume(long limit, long taskLimit) {
        open(limit, taskLimit);
    }

    public void close() {
    }

    public void reset() {
    }

    public void releaseBuffers() {
    }

    public boolean isEmpty() {
        return getOutputSize() == 0;
    }

    protected long getLimit() {
        return limit;
    }

    /** Encodes an update of the item; false (and nothing written) when the output is full. */
    public boolean encodeUpdate(ItemRef ref, ArrayList<Item> values) {
        addUpdate(ref, values, ref.getDescriptor().isLoopForced());
        return transfer();
    }

    /** Encodes an update of the item at a position of its loop. */
    public boolean encodeIndexedUpdate(ItemRef ref, ArrayList<Item> values, int pos) {
        addIndexedUpdate(ref, values, ref.getDescriptor().isLoopForced(), pos);
        return transfer();
    }

    /** Encodes the header line that starts the item's typed records. */
    public boolean encodeItemOp(ItemRef ref) {
        addItemOp(ref);
        return transfer();
    }

    /** Encodes the header line of the item's fields. */
    public boolean encodeFieldOp(ItemRef ref) {
        addFieldOp(ref);
        return transfer();
    }

    public void encodeRequest(Request r) {
        addRequest(r);
    }

    public void encodeContext(Context c) {
        addContext(c);
    }

    private boolean transfer() {
        if (!hasRoom()) {
            return false;
        }
        flushBatch();
        return true;
    }

    protected abstract void addIndexedUpdate(ItemRef ref, ArrayList<Item> values, boolean isLoopForced, int pos);

    protected abstract void addUpdate(ItemRef ref, ArrayList<Item> values, boolean isLoopForced);

    protected abstract void addItemOp(ItemRef ref);

    protected abstract void addFieldOp(ItemRef ref);

    protected abstract boolean hasRoom();

    protected abstract int flushBatch();

    protected abstract void addRequest(Request r);

    protected abstract void addContext(Context c);

    public abstract MessageWriter getOutput();

    public abstract long getOutputSize();
}
