/*
 * Connects an AsyncBufferedSink to a Gateway: transmit forwards bytes, length, chunk size, context
 * and callback to the owner's send, with the sink's connection cast to RequestHandle. The
 * connection must be a RequestHandle, or the cast throws when assertions are off.
 */
package com.soldanor.buffer;

import com.soldanor.io.request.SendCallback;
import com.soldanor.io.request.RequestHandle;
import com.soldanor.io.request.RequestInfo;

class SinkAdapter extends AsyncBufferedSink {
    final Gateway owner;


    SinkAdapter(Gateway owner, RequestInfo info, boolean enabled, long limit) {
        super(info, enabled, limit);
        this.owner = owner;
    }

    @Override
    protected boolean transmit(byte[] bytes, int length, int chunkSize, SendCallback context, TransmitCallback callback) {

        assert this.connection instanceof RequestHandle;

        return this.owner.send(bytes, length, chunkSize, (RequestHandle) this.connection, context, callback);
    }
}
