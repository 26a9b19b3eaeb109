/*
 * Sink whose sends copy the pending writer's bytes into the HTTP response body and count them, so
 * getSize reports the bytes sent plus those still pending.
 */
package com.soldanor.session.bind;

import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.values.LongMath;

import java.io.IOException;
import java.io.OutputStream;

/** The sink of a stream connection over one HTTP request: what is sent goes into the answer's body. */
public class ResponseSink extends PendingBufferSink {

    private final OutputStream body;
    private long sent;

    public ResponseSink(RequestInfo connection, OutputStream body) {
        super(connection, false, 4096);
        this.body = body;
    }

    @Override
    protected boolean sendInternal(SendCallback lsn, PackingHint packing) {
        ensureWriter();
        byte[] bytes = writer.toByteArray();
        // The writer is released and cleared so that the next send starts from a fresh one made by
        // ensureWriter.
        writer.release();
        writer = null;
        try {
            body.write(bytes);
        } catch (IOException e) {
            // On a failed write the callback is cancelled and sent is left unchanged, although the
            // bytes have already been taken out of the writer.
            lsn.cancel();
            return false;
        }
        sent += bytes.length;
        lsn.done();
        return true;
    }

    @Override
    public long getSize() {
        return LongMath.bytesOf(sent) + getPendingSize();
    }

    @Override
    public long advance(long bytes) {
        return LongMath.bytesOf(bytes);
    }

    @Override
    public long skip(long bytes) {
        return LongMath.bytesOf(bytes);
    }
}
