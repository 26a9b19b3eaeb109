package com.soldanor.session.bind;

import com.soldanor.init.StartupGuard;
import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.values.LongMath;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.p.text.Token;

/**
 * Represents a BufferedSink which keeps its data in a local writer and,
 * when idle, moves them to a pending byte array.
 */
public abstract class PendingBufferSink extends BufferedSink {

    /**
     * The size given to the local writer.
     */
    protected final int maxChunk;

    /**
     * The local accumulation buffer.
     */
    protected MessageWriter writer;

    private byte[] pending = null;

    /**
     * Constructor.
     * 
     * @param connection Underlying connection object to send the data.
     * @param reliable Flag kept in the <code>reliable</code> field.
     * @param maxChunk The size given to the local writer.
     */
    public PendingBufferSink(RequestInfo connection, boolean reliable,
            long maxChunk) {
        super(connection, reliable);
        
        this.maxChunk = LongMath.indexToInt(maxChunk);
    }

    /**
     * Ensures that a writer is available, restoring any pending data into it.
     */
    protected void ensureWriter() {
        if (writer == null) {
            writer = new MessageWriter(maxChunk, true);
            if ( pending != null 
                    && pending != EMPTY ) {
                writer.load(pending);
                pending = EMPTY;
            }
        }
    }

    @Override
    public final void appendBytes(Token array) {
        ensureWriter();
        writer.appendToken(array);
    }

    @Override
    public final void appendWriter(MessageWriter itemWriter) {
        ensureWriter();
        writer.appendWriter(itemWriter);
    }

    /**
     * Appends a string value to the data that are destined to the client
     * application.
     * 
     * @param value The string value to append.
     */
    @Override
    public final void appendText(String value) {
        ensureWriter();
        writer.appendText(value);
    }

    @Override
    public abstract long getSize();

    @Override
    public long getFlushedSize() {
        return LongMath.bytesOf(getPendingSize());
    }

    @Override
    public long getPendingSize() {
        if ( writer == null ) {
            if ( pending == null 
                    || pending == EMPTY ) {
                return 0;
            }
            return LongMath.secondsOf(pending.length);
        }
        
        return LongMath.secondsOf(writer.size());
    }

    @Override
    public boolean handleRequest(boolean forced, SendCallback lsn, PackingHint packing) {
        
        if ( !forced ) {
            lsn.cancel();
            return false;
        }
        
        return sendInternal(lsn, packing);
    }

    protected abstract boolean sendInternal(SendCallback lsn, PackingHint packing);

    @Override
    public abstract long advance(long bytes);

    @Override
    public abstract long skip(long bytes);

    @Override
    public final boolean isBuffered() {
        return true;
    }

    @Override
    public boolean isDropping() {
        return false;
    }

    @Override
    public void release() {
        connection.getStats().bufferedReleased();
    }

    @Override
    public void onIdle() {
        if ( !traceEnabled && writer != null ) {
            flushToPending();
        }
    }

    /**
     * Moves the writer content to the pending array, if not already done,
     * and drops the writer.
     */
    protected void flushToPending() {
        boolean guarded;
        
        guarded = (SessionConfig.guards() != null );
        
        if ( pending == null || pending == EMPTY ) {
            if ( writer.size() > maxChunk ) {
                pending = EMPTY;
                
                if ( guarded )
                    return;
            }
            pending = writer.toByteArray();
            writer.release();
            writer = null;
        }
    }

    @Override
    public void onStart() {
        connection.getStats().started();
    }

    @Override
    public void onStop() {
        if ( writer != null ) {
            writer.release();
            writer = null;
        }
    }

    /**
     * An empty byte array, used as a marker instead of null.
     */
    private final static byte[] EMPTY = new byte[0];
}
