/*
 * Splits a byte array into chunks numbered from 1, each preceded by a ChunkHeaders header that
 * marks first, last and the final flag. The constructor fixes the chunk count from the larger of
 * the default and minimum chunk sizes. Lengths and offsets are then derived from that count, not
 * from the size. assemble concatenates header and data for every chunk into one array and logs
 * each pair.
 */
package com.soldanor.buffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ChunkedPayload  extends Payload {
    private final byte[] data;
    private final int totalLength;
    private final int chunkCount;
    private final boolean finalFlag;

    private static final String tag = "";

    public ChunkedPayload(byte[] data, int totalLength, boolean finalFlag, int minChunkSize) {
        this.data = data;
        this.totalLength = totalLength;
        int chunkSize = Payload.defaultChunkSize();
        if (chunkSize < minChunkSize)
            chunkSize = minChunkSize;
        // There is always at least one chunk, even for zero length; 10 bytes with chunkSize 4 give
        // 10/4+1 = 3 chunks, and 8 bytes give 3 as well.
        this.chunkCount = totalLength / chunkSize + 1;
        this.finalFlag = finalFlag;
    }

    public int getChunkCount() {
        return this.chunkCount;
    }

    /**
     * Returns only the header bytes, sized for this chunk's length; the data comes from
     * getChunkData.
     */
    public byte[] buildChunk(int index) {

        assert 1 <= index && index <= this.chunkCount;

        boolean first = index == 1;
        boolean last = index == this.chunkCount;
        int length = this.getChunkLength(index);
        byte[] header = new byte[ChunkHeaders.headerLength(length)];
        ChunkHeaders.writeHeader(header, length, first, last, this.finalFlag);
        return header;
    }

    public byte[] getChunkData(int index) {

        assert 1 <= index && index <= this.chunkCount;

        if (index == 0) {
            return this.data;
        } else {
            // Every chunk before the last holds totalLength/chunkCount bytes, so chunk i starts at
            // that size times i-1; 10 bytes in 3 chunks start at 0, 3 and 6.
            int from = this.totalLength / this.chunkCount * (index - 1);
            int length = this.getChunkLength(index);
            byte[] chunk = new byte[length];
            System.arraycopy(this.data, from, chunk, 0, length);
            return chunk;
        }
    }

    public int getChunkLength(int index) {

        assert 1 <= index && index <= this.chunkCount;

        // The last chunk takes the remainder of the integer division: 10 bytes in 3 chunks give 3,
        // 3 and 10-2*3 = 4, and a single chunk gets the whole length.
        return index != this.chunkCount ? this.totalLength / this.chunkCount : (index == 1 ? this.totalLength : this.totalLength - (index - 1) * (this.totalLength / this.chunkCount));
    }

    public byte[] assemble() throws IOException {
        int[] flags = Chunk.flowFlags();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int index;
        for(index = 1; index <= this.chunkCount; ++index) {
            byte[] header = this.buildChunk(index);
            byte[] chunk = this.getChunkData(index);
            int length = this.getChunkLength(index);
            stream.write(header);
            // Writes only length bytes of the chunk copy.
            stream.write(chunk, 0, length);
            Payload.logBytes(tag, header, chunk, length);
            if (flags != null)
                break;
        }
        return stream.toByteArray();
    }

}
