package com.soldanor.buffer;

/**
 * One outgoing frame: its header and payload.
 */
class Frame {
    private final byte[] payload;
    private final byte[] header;

    /** continued: more frames of the same message follow. */
    Frame(byte[] payload, boolean continued) {
        this.payload = payload;
        this.header = new byte[ChunkHeaders.headerLength(payload.length)];
        ChunkHeaders.writeHeader(this.header, payload.length, true, !continued, true);
    }

    byte[] header() {
        return this.header;
    }

    byte[] payload() {
        return this.payload;
    }
}
