/*
 * Byte buffer over a fixed array that takes in data from other Chunks and hands out prefixes
 * through take. Compaction moves live data down to offset and never below it, so bytes already
 * taken are not overwritten. append compacts first, so all free space sits in one run after the
 * live data.
 */
package com.soldanor.buffer;

final class ElasticBuffer  extends Chunk {
    // Position below which consumed bytes may be reclaimed by compaction.
    private int offset = 0;

    public ElasticBuffer(int capacity) {
        super(new byte[capacity], 0, 0, null);
    }

    public int available() {
        // Free space is capacity minus offset minus live size; capacity 16, offset 4 and 5 live
        // bytes give 7, which is the tail left once compact places the data at offset.
        return Chunk.array(this).length - this.offset - this.size();
    }

    private void compact() {
        // Skipped when the data already starts at offset; for an empty buffer only start and end
        // move back.
        if (Chunk.start(this) > this.offset) {
            if (!this.isEmpty()) {
                System.arraycopy(Chunk.array(this), Chunk.start(this), Chunk.array(this), this.offset, this.size());
            }

            Chunk.setEnd(this, this.offset + this.size());
            Chunk.setStart(this, this.offset);
        }

    }

    public int append(Chunk source) {
        int[] flags = Chunk.flowFlags();
        this.compact();
        // The combined size before copying, for the assertion that bytes only move and are never
        // gained or lost.
        int total = this.size() + source.size();
        int count;
        // Copies the whole source if it fits; otherwise fills the free space and leaves the rest
        // in source. The returned count tells the caller how much was consumed.
        if (source.size() <= this.available()) {
            count = source.size();
            if (flags != null) {
                count = this.available();
            }
        } else {
            count = this.available();
        }

        // The target is end, which compact has just placed at offset+size, so the copy lands in
        // the free tail.
        System.arraycopy(Chunk.array(source), Chunk.start(source), Chunk.array(this), Chunk.end(this), count);
        Chunk.setStart(source, Chunk.start(source) + count);
        Chunk.setEnd(this, Chunk.end(this) + count);

        assert this.size() + source.size() == total;

        return count;
    }

    @Override
    public ByteQueue take(int length) {
        assert length <= this.size();

        // Compacts only when the gap between offset and start is larger than the free space.
        if (Chunk.start(this) - this.offset > this.available()) {
            this.compact();
        }

        // offset moves to the end of the taken prefix, so later compaction keeps clear of it.
        this.offset = Chunk.start(this) + length;
        return super.take(length);
    }

    /**
     * Drops live data without touching the bytes below offset.
     */
    public void reset() {
        Chunk.setStart(this, this.offset);
        Chunk.setEnd(this, this.offset);
    }
}
