/*
 * Holds a ByteBuffer with a volatile flag and exception; c() passes the holder to rq.P.
 */
package com.soldanor.n.h;

import com.soldanor.values.v5;

import java.nio.ByteBuffer;

class rx implements v5 {
    public ByteBuffer p = null;
    public volatile boolean f;
    public volatile Exception Q;

    private rx() {
    }

    @Override
    public void c() {
        rq.P(this);
    }

    rx(rn owner) {
        this();
    }
}
