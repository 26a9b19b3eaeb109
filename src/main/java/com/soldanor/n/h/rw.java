/*
 * Adds a payload array and offset to rg's body and length, passing all four with the callback to
 * r7's i.
 */
package com.soldanor.n.h;

final class rw extends rg {
    final byte[] N;
    final int e;

    rw(byte[] payload, int offset, byte[] body, int bodyLength, n next) {
        super(body, bodyLength, next);
        this.N = payload;
        this.e = offset;
    }

    @Override
    void k(r7 info, n callback) {
        info.i(this.N, this.e, this.a, this.G, callback, null);
    }
}
