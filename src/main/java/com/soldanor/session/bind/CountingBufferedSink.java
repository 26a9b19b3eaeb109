package com.soldanor.session.bind;

import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.values.LongMath;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.p.text.Token;

/**
 * Implements a BufferedSink that only keeps counters of the appended data,
 * while the writer is held by the subclasses.
 */
public abstract class CountingBufferedSink extends BufferedSink {

    /**
     * The size given to a newly created writer.
     */
    protected final int chunkSize;

    /**
     * Counts all the appended bytes.
     */
    private long bytesWritten;

    /**
     * Counts the appended bytes for which the tracing flag was set.
     */
    private long bytesRead;

    /**
     * Constructor.
     * 
     * @param connection Underlying connection object to send the data.
     * @param reliable Flag kept in the <code>reliable</code> field.
     * @param maxChunk The size given to a newly created writer.
     */
    public CountingBufferedSink(RequestInfo connection, boolean reliable, long maxChunk) {

        super(connection, reliable);

        this.chunkSize = LongMath
                .indexToInt(maxChunk);
        bytesWritten = 0;
        bytesRead = 0;
    }

    public abstract boolean isComplete();

    /**
     * Increments the counters for the appended data.
     * 
     * @param count The size of the appended data.
     * @param tracing If set, the second counter is incremented as well.
     */
    protected final void count(int count, boolean tracing) {
        
        bytesWritten += count;
        
        if ( tracing ) {
            bytesRead += count;
        }
    }

    /**
     * Accesses the writer contained in the subclasses, if any.
     * 
     * @return The writer if any. 
     */
    protected abstract MessageWriter getWriter();

    /**
     * Sets the new writer to be used in the subclasses.
     * 
     * @param writer The new writer, or null.
     */
    protected abstract void setWriter(MessageWriter writer);

    protected void ensureWriter() {
        if ( getWriter() == null ) {
            setWriter(new MessageWriter(chunkSize, true));
        }
    }

    @Override
    public final void appendBytes(Token array) {
        ensureWriter();
        getWriter().appendToken(array);
        count(array.length(), true);
    }

    @Override
    public final void appendWriter(MessageWriter itemWriter) {
        ensureWriter();
        getWriter().appendWriter(itemWriter);
        count(itemWriter.size(), true);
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
        getWriter().appendText(value);
        count(value.length(), true);
    }

    @Override
    public final long getSize() {
        if ( isComplete() ) {
            if ( !assertionsDisabled && isDropping() ) {
                throw new AssertionError();
            }
        }
        return LongMath.bytesOf(bytesWritten);
    }

    @Override
    public abstract long getFlushedSize();

    @Override
    public final long getPendingSize() {
        return LongMath.secondsOf(bytesRead);
    }

    @Override
    public abstract boolean handleRequest(boolean forced, SendCallback lsn, PackingHint packing);

    @Override
    public abstract long advance(long bytes);

    @Override
    public abstract long skip(long bytes);

    @Override
    public final boolean isBuffered() {
        return false;
    }

    @Override
    public abstract boolean isDropping();

    @Override
    public void release() {
        connection.getStats().streamingReleased();
    }

    @Override
    public void onIdle() {
        connection.getStats().idle();
    }

    @Override
    public void onStart() {
        connection.getStats().started();
    }

    @Override
    public void onStop() {
        if ( getWriter() != null ) {
            getWriter().release();
            setWriter(null);
        }
    }
    
    static final boolean assertionsDisabled = !CountingBufferedSink.class
        .desiredAssertionStatus();

}
