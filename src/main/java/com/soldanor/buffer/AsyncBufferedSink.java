/*
 * Accumulates outgoing bytes in a MessageWriter that CountingBufferedSink reaches through the
 * getWriter and setWriter hooks. handleRequest passes the buffered bytes to the subclass's
 * transmit, together with the connection's configured buffer size. When nothing is buffered, the
 * request completes at once through the SendCallback. After a send, the writer is either detached
 * and released, or reset and kept, depending on a static trace switch. Every transmit gets the
 * same TransmitCallback, which is built with a reference back to this sink.
 */
package com.soldanor.buffer;

import com.soldanor.init.LogLevel;
import com.soldanor.io.request.SendCallback;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.PackingHint;
import com.soldanor.session.bind.CountingBufferedSink;
import com.soldanor.values.LongMath;
import com.soldanor.p.text.MessageWriter;

public abstract class AsyncBufferedSink  extends CountingBufferedSink {
    /**
     * The current writer; handleRequest may set it to null when it detaches the writer.
     */
    private MessageWriter buffer2;
    /**
     * One callback instance per sink, passed to every transmit call.
     */
    private TransmitCallback transmitCallback = new DefaultTransmitCallback(this);

    private static final String tag = "";

    public AsyncBufferedSink(RequestInfo info, boolean enabled, long limit) {
        super(info, enabled, limit);
    }

    @Override
    protected MessageWriter getWriter() {
        return this.buffer2;
    }

    @Override
    protected void setWriter(MessageWriter writer) {
        this.buffer2 = writer;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isDropping() {
        return false;
    }

    /**
     * Reports the base class's counted size as flushed, with no separate tracking.
     */
    @Override
    public long getFlushedSize() {
        return this.getSize();
    }

    /**
     * Returns transmit's result when bytes are buffered; otherwise calls done on the callback, if
     * there is one, and returns false. force is not consulted.
     */
    @Override
    public boolean handleRequest(boolean force, SendCallback context, PackingHint status) {
        int[] flags = Chunk.flowFlags();
        if (this.buffer2 != null && this.buffer2.size() != 0) {

            // The writer's text is built only inside the supplier, after the enabled check.
            if (Log.isEnabled()) {
                Log.log(LogLevel.DEBUG, tag, () -> {
                    return this.buffer2.toString();
                });
            }

            // bytes and length are read before the writer is reset or detached, and both are
            // passed on, so length, not the array's size, bounds what is sent.
            byte[] bytes = this.buffer2.buffer();
            int length = this.buffer2.size();
            MessageWriter detached;
            // Without tracing, the writer is taken off the sink and released once transmit
            // returns; with tracing, it is reset in place and kept.
            if (!AsyncBufferedSink.traceEnabled) {
                detached = this.buffer2;
                this.buffer2 = null;
                if (flags != null) {
                    this.buffer2.reset();
                    detached = null;
                }
            } else {
                this.buffer2.reset();
                detached = null;
            }

            // The chunk size comes from the connection's options, not from the payload.
            int chunkSize = this.connection.options().bufferSize;

            // Callers must pass a null packing hint and an open channel; this is checked only when
            // assertions are on.
            assert status == null;

            assert this.connection.channel().isOpen();

            boolean sent = this.transmit(bytes, length, chunkSize, context, this.transmitCallback);
            // Release comes after transmit returns, so the captured array stays available for the
            // whole call.
            if (detached != null)
                detached.release();

            return sent;
        } else {
            if (context != null)
                context.done();

            return false;
        }
    }

    /**
     * Implementations send the first length bytes of bytes and report through context and
     * callback; the result becomes handleRequest's return value.
     */
    protected abstract boolean transmit(byte[] bytes, int length, int chunkSize, SendCallback context, TransmitCallback callback);

    @Override
    public long advance(long value) {
        return LongMath.bytesOf(value);
    }

    @Override
    public long skip(long value) {
        return LongMath.secondsOf(value);
    }

    /**
     * Gives other code in the package static access to the base class's count method.
     */
    static void relayFlush(AsyncBufferedSink sink, int amount, boolean flag) {
        sink.count(amount, flag);
    }
}
