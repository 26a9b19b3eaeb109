package com.soldanor.buffer;

/**
 * Header of one frame of a fragmented message, in the WebSocket frame form (server side, unmasked):
 * a FIN bit, the opcode (text for the first frame, continuation after it) and the payload length.
 */
class ChunkHeaders {

    static int headerLength(int payloadLen) {
        return payloadLen < 126 ? 2 : payloadLen <= 0xFFFF ? 4 : 10;
    }

    /** last and finalFlag together set FIN: the last frame of the final part of a message. */
    static void writeHeader(byte[] dst, int payloadLen, boolean first, boolean last, boolean finalFlag) {
        dst[0] = (byte) ((last && finalFlag ? 0x80 : 0) | (first ? 0x1 : 0x0));
        int n = headerLength(payloadLen);
        if (n == 2) {
            dst[1] = (byte) payloadLen;
        } else {
            dst[1] = (byte) (n == 4 ? 126 : 127);
            for (int i = n - 1; i >= 2; i--, payloadLen >>>= 8) {
                dst[i] = (byte) payloadLen;
            }
        }
    }
}
