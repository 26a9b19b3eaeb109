/*
 * Keeps a byte queue as a circular doubly linked ring of chunk nodes in which head is the newest
 * node and the node after it the oldest, so reads walk forward from Node.next(head) and appends go
 * in just after head. Mutations keep byteCount and chunkCount equal to the ring's totals, which
 * checkInvariants re-verifies under assertions. Incoming chunks pass through offer, which
 * references them, copies small ones into ElasticBuffers sized by chunkSize, or collapses the
 * whole ring into one array once it reaches MAX_CHUNKS nodes. Removal loops unlink a node and then
 * still follow that node's own next pointer, because unlink leaves the removed node's links
 * untouched. writeTo hands bytes to a CharRope through a per-thread scratch buffer and puts back
 * what the rope leaves unconsumed.
 */
package com.soldanor.buffer;

import java.nio.charset.CharacterCodingException;
import com.soldanor.p.text.CharRope;

/**
 * A queue of bytes that accepts {@link Chunk Chunks} and stores their bytes in
 * its internal linked-list. It provides various methods to remove data from
 * the queue, irrespective from their actual bounds.
 */
public final class ChunkedBuffer implements ByteQueue {

    //---------- chunk set ---------------------------------------------------

    private Node head = null;
    /**
     * Total bytes across all node chunks; offer, coalesce, split and discard also adjust it
     * directly when bytes enter or leave a chunk whose node stays linked.
     */
    private int byteCount = 0;
    /**
     * Number of linked nodes; offer collapses the ring once this reaches MAX_CHUNKS.
     */
    private int chunkCount = 0;

    /**
     * Returns the oldest node, which sits right after the newest (head) in the ring, or null when
     * the queue is empty.
     */
    private Node firstNode() {
        if (head == null) {
            return null;
        } else {
            return Node.next(head);
        }
    }

    /**
     * Adds a node after head and makes it the new head, so it becomes the newest; on an empty ring
     * the node is linked to itself.
     */
    private void append(Chunk chunk) {
        assert checkInvariants();

        final Node node = new Node(chunk);
        if (head == null) {
            Node.setPrev(node, node);
            Node.setNext(node, node);
        } else {
            // Splices the node between head and the oldest node: it points back to head and
            // forward to the oldest, and both neighbours are pointed at it.
            Node.setPrev(node, head);
            Node.setNext(node, Node.next(head));
            Node.setPrev(Node.next(node), node);
            Node.setNext(head, node);
        }
        head = node;

        byteCount += chunk.size();
        chunkCount += 1;
        
        assert checkInvariants();
    }

    /**
     * Removes node from the ring and subtracts its chunk size from the counters, but leaves the
     * node's own prev and next pointing at its former neighbours; loops in this class rely on that
     * to step on with Node.next after unlinking.
     */
    private void unlink(Node node) {
        assert checkInvariants();
        assert contains(node);

        byteCount -= Node.chunk(node).size();
        chunkCount -= 1;

        // When the newest node goes, its predecessor becomes head; a node that is its own
        // predecessor was the only one, so the ring becomes empty.
        if (head == node) {
            if (Node.prev(node) == node) {
                assert byteCount == 0;
                assert chunkCount == 0;
                head = null;
            } else {
                head = Node.prev(node);
            }
        } else {
            assert head != null;
        }
        Node.setNext(Node.prev(node), Node.next(node));
        Node.setPrev(Node.next(node), Node.prev(node));

        assert checkInvariants();
    }

    /**
     * Relinks a detached, self-linked node as the only node of an empty ring, counting its chunk's
     * current size; writeTo uses this to restore the last node after refilling its chunk.
     */
    private void setHead(Node node) {
        assert checkInvariants();
        assert this.head == null;
        assert Node.prev(node) == node && Node.next(node) == node;

        this.head = node;

        byteCount += Node.chunk(node).size();
        chunkCount += 1;

        assert checkInvariants();
    }

    /**
     * Walks backward from head through the whole ring, so its cost grows with the node count; it
     * is called only inside assertions.
     */
    private boolean contains(Node node) {
        if (head == null) {
            return false;
        }
        if (head == node) {
            return true;
        }
        Node current = Node.prev(head);
        while (current != head) {
            if (current == node) {
                return true;
            }
            current = Node.prev(current);
        }
        return false;
    }

    /**
     * Walks chunkCount steps backward from head, checking that links are mutual, that no chunk is
     * empty, that the walk lands exactly on head again and that the sizes add up to byteCount.
     * Returns true so it can sit inside assert statements.
     */
    private boolean checkInvariants() {
        if (head == null) {
            assert byteCount == 0;
            assert chunkCount == 0;
            return true;
        }

        assert byteCount > 0;
        assert chunkCount > 0;
        int sumCount = 0;
        Node current = head;
        for (int i = 0; i < chunkCount; i += 1) {

            assert current != null;
            assert i == 0 || current != head;

            assert Node.prev(Node.next(current)) == current;
            assert Node.next(Node.prev(current)) == current;

            assert ! Node.chunk(current).isEmpty();
            sumCount += Node.chunk(current).size();

            current = Node.prev(current);
        }
        assert current == head;
        assert sumCount == byteCount;

        return true;
    }

    //---------- ChunkedBuffer -----------------------------------------------

    /**
     * Maximum number of internal chunks before actual copying takes place.
     */
    private static final int MAX_CHUNKS = 10;

    private static final int MAX_BUFFER_SIZE = 1000;

    /**
     * Initial size of the internal copy buffer in bytes.
     */
    private static final int INITIAL_CHUNK_SIZE = 50;

    /**
     * Capacity given to new ElasticBuffers by offer; it starts at INITIAL_CHUNK_SIZE and only
     * grows, each time the ring is collapsed.
     */
    private int chunkSize = INITIAL_CHUNK_SIZE;

    /**
     * Clears all internal chunks.
     */
    @Override
    public void clear() {
        checkInvariants();

        // Clears each chunk by walking backward once around the ring before the ring is dropped.
        if (head != null) {
            Node current = head;
            do {
                Node.chunk(current).clear();
                current = Node.prev(current);
            } while (current != head);
        }
        head = null;
        byteCount = 0;
        chunkCount = 0;
    }

    /**
     * Creates an empty {@link ChunkedBuffer}.
     */
    public ChunkedBuffer() {
        assert checkInvariants();
    }

    /**
     * Copy the specified {@link Chunk} bytes to the tail of this queue. The
     * {@link Chunk} will be used as it is if it satisfies certain conditions,
     * otherwise its content will first be copied into another buffer.
     */
    public void addChunk(ByteChunk src) {
        // A false result is only acceptable when offer copied the bytes out and left src empty.
        boolean added = offer(src, true);
        assert added || src.isEmpty();
    }

    /**
     * Copies the specified {@link Chunk} bytes to the tail of this queue.
     * Depending on this buffer available capacity and the current chunk size
     * {@code src} will either be referenced by an internal node (and thus only
     * bytes from the current {@code src} bounds will be copied) or its
     * contents will be copied inside a new {@link ElasticBuffer}.
     *
     * @param src
     *            the source to be added.
     * @param shareable
     *            whether referencing {@code src} is allowed.
     *
     * @return <tt>true</tt> if and only if a reference to {@code src} has been
     *         stored by this buffer.
     */
    private boolean offer(Chunk src, boolean shareable) {
        assert checkInvariants();

        // Once the ring holds MAX_CHUNKS nodes, all data is copied into one array held by a single
        // node, which bounds the ring length at the cost of a copy.
        if (chunkCount >= MAX_CHUNKS) {
            byte[] bytes = drainChunks(decodeString(26734, -17150));
            assert isEmpty();
            append(new ByteChunk(bytes));
            // New size is the drained length when that exceeds twice the current size, otherwise
            // double. With chunkSize 50, draining 80 bytes gives 100 and draining 300 bytes gives
            // 300.
            if (bytes.length > chunkSize * 2) {
                chunkSize = bytes.length;
            } else {
                chunkSize *= 2;
            }
        }

        // Empty sources add nothing, though the collapse above may already have run.
        if (src.isEmpty()) {
            assert checkInvariants();
            return false;
        }

        // If the newest chunk is an ElasticBuffer with room for all of src, the bytes are copied
        // onto its end; no node is added, so only byteCount changes.
        if (head != null && Node.chunk(head) instanceof ElasticBuffer) {
            ElasticBuffer currentBuffer = (ElasticBuffer) Node.chunk(head);
            if (currentBuffer.available() >= src.size()) {
                byteCount += src.size();
                currentBuffer.append(src);
                assert src.isEmpty();
                assert checkInvariants();
                return false;
            }
        }

        // Sources of at most half of chunkSize are copied into a fresh ElasticBuffer of chunkSize
        // bytes, leaving room for later small appends. With chunkSize 50, a 25-byte source is
        // copied and a 26-byte one is not.
        if (src.size() <= chunkSize / 2) {
            // source won't be referenced, copy them to a new ElasticBuffer
            ElasticBuffer buffer = new ElasticBuffer(chunkSize);
            buffer.append(src);
            assert src.isEmpty();
            append(buffer);
            assert checkInvariants();
            return false;
        }

        // Larger sources are linked as they are when they are ByteChunks or sharing is allowed,
        // and true tells the caller that src is now referenced.
        if (src instanceof ByteChunk || shareable) {
            append(src);
            assert checkInvariants();
            return true;
        }

        // Otherwise the bytes are drained out of src into a private array, so src ends empty and
        // unreferenced.
        byte[] bytes = src.drainBytes();
        append(new ByteChunk(bytes));
        assert src.isEmpty();
        assert checkInvariants();
        return false;
    }

    /**
     * Copies the specified {@code src} contents to the tail of this buffer.
     */
    public void appendAll(ChunkedBuffer src) {
        assert checkInvariants();
        assert src.checkInvariants();
        // Expected final size, checked once every node of src has moved.
        int originalTotal = byteCount + src.size();

        Node current = src.firstNode();
        while (! src.isEmpty()) {
            // Each node of src, oldest first, is unlinked from src and its chunk offered here with
            // sharing allowed, so it may be referenced, merged into the newest ElasticBuffer or
            // copied.
            src.unlink(current);
            offer(Node.chunk(current), true);
            current = Node.next(current);
        }

        assert byteCount == originalTotal;
        assert src.isEmpty();
        assert checkInvariants();
        assert src.checkInvariants();
    }

    /**
     * Returns the number of bytes of data stored in this {@link ByteQueue}.
     */
    @Override
    public int size() {
        return byteCount;
    }

    /**
     * Returns <tt>true</tt> if this queue holds no more data.
     */
    @Override
    public boolean isEmpty() {
        return byteCount == 0;
    }

    /**
     * Removes all bytes from this buffer and places them in a newly allocated
     * array.
     */
    @Override
    public byte[] drainBytes() {
        return drainChunks(decodeString(26735, -1752));
    }

    /**
     * Copies each chunk, oldest first, from its backing array at its start offset into one array
     * sized byteCount, unlinking nodes as it goes until the queue is empty.
     */
    private byte[] drainChunks(String purpose) {
        assert checkInvariants();

        final byte[] bytes = new byte[byteCount];
        final int total = byteCount;
        
        int offset = 0;
        Node current = firstNode();
        while (! isEmpty()) {
            System.arraycopy(Chunk.array(Node.chunk(current)), Chunk.start(Node.chunk(current)), bytes, offset, Node.chunk(current).size());
            offset += Node.chunk(current).size();
            unlink(current);

            current = Node.next(current);
        }

        assert offset == total;

        assert checkInvariants();
        return bytes;
    }

    /**
     * Returns a newly created array containing all bytes in the same queued
     * order.
     */
    @Override
    public byte[] toByteArray() {
        assert checkInvariants();

        // Same copy as drainChunks, but nodes stay linked; the walk stops when it wraps back to
        // the oldest node.
        final byte[] bytes = new byte[byteCount];
        final int total = byteCount;
        
        int offset = 0;
        Node current = firstNode();
        if (current != null) {
            do {
                System.arraycopy(Chunk.array(Node.chunk(current)), Chunk.start(Node.chunk(current)), bytes, offset, Node.chunk(current).size());
                offset += Node.chunk(current).size();
                current = Node.next(current);
            } while (current != firstNode());
        }

        assert offset == total;

        assert checkInvariants();
        return bytes;
    }

    /**
     * Returns a {@link Chunk} that encloses the first {@code count} bytes
     * stored in this queue. Note that the returned {@link Chunk} may not
     * contain the requested data if {@link #size()} < {@code count}.
     */
    @Override
    public Chunk coalesce(int count) {
        assert checkInvariants();

        // An empty queue yields the shared empty chunk; with one node, its chunk is returned
        // whatever its size, so fewer than count bytes may come back.
        Node firstNode = firstNode();
        if (firstNode == null) {
            return ByteChunk.EMPTY;
        }
        if (firstNode == head) {
            return Node.chunk(firstNode);
        }

        // The oldest chunk already covers count bytes, so it is returned without copying.
        if (Node.chunk(firstNode).size() >= count) {
            return Node.chunk(firstNode);
        }

        // Otherwise the oldest chunk's bytes move into an ElasticBuffer of capacity count that
        // replaces it in the same node, so the data stays queued and byteCount is unchanged.
        ElasticBuffer buffer = new ElasticBuffer(count);
        buffer.append(Node.chunk(firstNode));
        assert Node.chunk(firstNode).isEmpty();
        Node.setChunk(firstNode, buffer);

        Node current = Node.next(firstNode);
        while (current != firstNode) {
            // Later chunks that fit whole are merged and their nodes unlinked; unlink subtracts
            // their size, so the copied count is added back. The first that does not fit gives the
            // buffer the part it takes and keeps the rest in its node. With count 30 and chunks of
            // 10, 15 and 20 bytes, the buffer takes 10 and 15, then 5 of the 20.
            if (Node.chunk(current).size() <= buffer.available()) {
                unlink(current);
                assert ! isEmpty();
                int bytesCopied = buffer.append(Node.chunk(current));
                byteCount += bytesCopied;
                assert Node.chunk(current).isEmpty();
            } else {
                buffer.append(Node.chunk(current));
                break;
            }
            current = Node.next(current);
        }
        // Reaching firstNode again means every other node was merged, so it is now the only node
        // and the head.
        if (current == firstNode) {
            assert Node.next(current) == current;
            assert Node.prev(current) == current;
            assert head == current;
        } else {
            assert head != null;
        }

        assert checkInvariants();
        return buffer;
    }

    /**
     * Removes the first {@code count} bytes from this queue and returns them
     * in a {@link ByteQueue}.
     */
    @Override
    public ByteQueue split(int count) {
        assert checkInvariants();
        assert count <= byteCount;

        // Bytes that must remain queued after the split.
        final int originalTotal = byteCount - count;
        final int requested = count;

        // Stays null when the queue is empty, so split on an empty queue returns null.
        ByteQueue tail = null;
        Node firstNode = firstNode();
        if (firstNode != null) {
            // When the oldest chunk is shorter than count, whole chunks move into a new
            // ChunkedBuffer until the remainder lies inside one chunk, whose leading bytes are
            // split off and added. With chunks of 10 and 20 bytes and count 15, the 10-byte chunk
            // moves whole and 5 bytes are split from the next.
            if (Node.chunk(firstNode).size() < count) {
                Node current = firstNode;
                ChunkedBuffer buffer = new ChunkedBuffer();

                while (! isEmpty()) {
                    if (Node.chunk(current).size() > count) {
                        ByteChunk chunk = (ByteChunk) Node.chunk(current).split(count);
                        byteCount -= count;
                        buffer.addChunk(chunk);
                        count = 0;
                        break;
                    } else {
                        // Size is read before offer, which may copy the chunk's bytes out and
                        // empty it.
                        int chunkSize = Node.chunk(current).size();
                        unlink(current);
                        buffer.offer(Node.chunk(current), true);
                        count -= chunkSize;
                    }

                    current = Node.next(current);
                }
                tail = buffer;
            } else {
                // An exact fit unlinks the node and splits all its bytes out; a longer chunk keeps
                // its node and loses count bytes, so byteCount is adjusted by hand.
                if (Node.chunk(firstNode).size() == count) {
                    unlink(firstNode);
                    tail = Node.chunk(firstNode).split(count);
                } else {
                    tail = Node.chunk(firstNode).split(count);
                    byteCount -= count;
                }
                count = 0;
            }

            assert tail.size() == requested;
        }
        assert count == 0;
        assert byteCount == originalTotal;
        
        assert checkInvariants();
        return tail;
    }

    /**
     * Discard the first {@code count} bytes from this buffer.
     */
    @Override
    public void discard(int count) {
        assert checkInvariants();
        assert count <= byteCount;

        final int originalTotal = byteCount - count;

        Node current = firstNode();
        while (! isEmpty()) {
            // Whole chunks no longer than count are unlinked; the first longer one has its leading
            // count bytes discarded in place. With chunks of 10 and 20 bytes and count 15, the
            // first node goes and 5 bytes leave the second, leaving 15.
            if (Node.chunk(current).size() <= count) {
                unlink(current);
                count -= Node.chunk(current).size();
            } else {
                Node.chunk(current).discard(count);
                byteCount -= count;
                count = 0;
                break;
            }

            current = Node.next(current);
        }

        assert count == 0;
        assert byteCount == originalTotal;
        
        assert checkInvariants();
    }

    /**
     * Copies all the data held in this buffer into the specified {@code dest}
     * array starting at the given {@code offset}. Note that this operation
     * leaves the buffer intact.
     */
    @Override
    public void copyTo(byte[] dest, int offset) {
        assert checkInvariants();

        // Copies chunks oldest first at increasing offsets without unlinking; nothing here checks
        // that dest has room for size() bytes past offset.
        Node current = firstNode();
        if (current != null) {
            do {
                Node.chunk(current).copyTo(dest, offset);
                offset += Node.chunk(current).size();
                current = Node.next(current);
            } while (current != firstNode());
        }
        assert checkInvariants();
    }

    /**
     * Per-thread 1024-byte ElasticBuffer reused by writeTo to hold bytes the rope has not consumed
     * yet; writeTo expects it empty on entry and resets it on exit.
     */
    private static ThreadLocal<ElasticBuffer> scratch = new ThreadLocal<ElasticBuffer>() {

        @Override
        protected ElasticBuffer initialValue() {
            return new ElasticBuffer(1024);
        }
    };

    /**
     * Writes the data held in this buffer into the specified {@code dest}
     * {@link CharRope}, specifying certain chopping rules according to the
     * {@code shareable} parameter. Bytes that {@code dest} does not consume
     * are kept in this buffer.
     */
    @Override
    public void writeTo(CharRope dest, boolean shareable) throws CharacterCodingException {
        assert checkInvariants();

        Node firstNode = firstNode();
        if (firstNode != null) {
            ElasticBuffer scratchBuffer = scratch.get();
            assert scratchBuffer.isEmpty();
            try {
                Node current = firstNode;
                // Each node older than head is unlinked and fed through transfer without sharing;
                // the scratch buffer carries unconsumed bytes from one chunk to the next.
                while (current != head) {
                    unlink(current);
                    assert ! isEmpty();
                    transfer(current, dest, scratchBuffer, false);
                    assert Node.chunk(current).isEmpty();
                    current = Node.next(current);
                }
                assert current == head;
                assert chunkCount == 1;

                // The restore below moves this chunk's start back over bytes it has already given
                // up, so its original size bounds how far back it can go.
                int headNodeSize = Node.chunk(current).size();
                unlink(current);
                transfer(current, dest, scratchBuffer, shareable);
                assert Node.chunk(current).isEmpty();
                // Leftovers after the last chunk get one more write with the caller's sharing
                // flag; whatever still remains is put back in the queue.
                if (! scratchBuffer.isEmpty()) {
                    scratchBuffer.writeTo(dest, shareable);
                    if (! scratchBuffer.isEmpty()) {
                        assert ! shareable;
                        // The leftovers are the stream's last bytes, so when there are no more of
                        // them than the newest chunk held, they lie just before its start: moving
                        // the start back re-exposes them and the node is relinked without copying.
                        // With a 40-byte newest chunk and 6 bytes left over, the start moves back
                        // by 6.
                        if (scratchBuffer.size() <= headNodeSize) {
                            Chunk.setStart(Node.chunk(current), Chunk.start(Node.chunk(current)) - scratchBuffer.size());
                            scratchBuffer.reset();
                            setHead(current);
                        } else if (Node.chunk(current) instanceof ElasticBuffer) {
                            ((ElasticBuffer) Node.chunk(current)).append(scratchBuffer);
                            // Otherwise an ElasticBuffer head, now emptied, takes the leftovers by
                            // append and is relinked.
                            setHead(current);
                        }
                    }
                }
                // If neither path applied, the leftovers are copied into the queue through offer
                // with sharing off, because the scratch buffer is reused.
                if (! scratchBuffer.isEmpty()) {
                    boolean stored = offer(scratchBuffer, false);
                    assert ! stored;
                }
                assert scratchBuffer.isEmpty();
            } finally {
                // Reset even on exception so the next writeTo on this thread finds the scratch
                // buffer empty.
                scratchBuffer.reset();
            }
        }
        assert checkInvariants();
    }

    /**
     * Feeds one detached node's chunk to dest, keeping at least FREE_THRESHOLD bytes free in the
     * scratch buffer on entry and exit. After the first step the scratch buffer and the chunk are
     * never both non-empty, which the last branch relies on.
     */
    private void transfer(Node current, CharRope dest, ElasticBuffer scratchBuffer, boolean shareable) throws CharacterCodingException {
        assert checkInvariants();
        
        final int FREE_THRESHOLD = 20;
        assert scratchBuffer.available() >= FREE_THRESHOLD;

        // Leftovers already held are topped up from this chunk, append copying what fits as the
        // asserts expect; if under 20 bytes stay free, scratch is written out. Bytes still left
        // then came from this chunk, so its start moves back over them and scratch is cleared.
        // With 10 bytes held in 1024 and a 1500-byte chunk, 1014 are copied, 5 stay after the
        // write, and the chunk returns to 491 bytes.
        if (! scratchBuffer.isEmpty()) {
            final int copied = scratchBuffer.append(Node.chunk(current));
            assert ! (! Node.chunk(current).isEmpty() && copied < FREE_THRESHOLD);
            if (scratchBuffer.available() < FREE_THRESHOLD) {
                scratchBuffer.writeTo(dest, false);
                assert scratchBuffer.available() >= FREE_THRESHOLD;
                if (! scratchBuffer.isEmpty()) {
                    assert scratchBuffer.size() <= FREE_THRESHOLD;
                    if (! Node.chunk(current).isEmpty()) {
                        assert copied >= FREE_THRESHOLD;

                        // reset scratch buffer to current chunk start
                        Chunk.setStart(Node.chunk(current), Chunk.start(Node.chunk(current)) - scratchBuffer.size());
                        scratchBuffer.reset();
                    }
                }
            }
        }
        
        assert scratchBuffer.available() >= FREE_THRESHOLD;
        
        if (! Node.chunk(current).isEmpty()) {
            // With nothing carried over and sharing allowed, the rope takes the whole chunk
            // directly.
            if (scratchBuffer.isEmpty() && shareable) {
                Node.chunk(current).writeTo(dest, true);
                assert Node.chunk(current).isEmpty();
            } else if (Node.chunk(current).size() < scratchBuffer.available() - FREE_THRESHOLD) {
                scratchBuffer.append(Node.chunk(current));
                assert Node.chunk(current).isEmpty();
                assert scratchBuffer.available() >= FREE_THRESHOLD;
            } else {
                // A larger chunk is written straight to dest and only its unconsumed tail goes to
                // scratch; the first step leaves scratch empty here.
                assert scratchBuffer.isEmpty();
                Node.chunk(current).writeTo(dest, false);
                scratchBuffer.append(Node.chunk(current));
                assert Node.chunk(current).isEmpty();
                assert scratchBuffer.available() >= FREE_THRESHOLD;
            }
        }

        assert checkInvariants();
    }

    //---------- encoded strings ---------------------------------------------

    // Strings are stored encoded and decoded on first use.

    private static final int[] PACKING_KEY = { 14, 65, 43, 1, 74, 40, 43 };

    /**
     * Table indexed by the low byte of a packed string's first char; the value found is subtracted
     * from both starting keys in decodeString.
     */
    private static final int[] SHIFTS = {
        8, 160, 223, 98, 216, 176, 239, 165, 209, 228,
        83, 66, 15, 121, 142, 247, 208, 185, 28, 170,
        253, 110, 145, 40, 201, 55, 190, 202, 143, 80,
        211, 41, 219, 161, 155, 150, 224, 20, 124, 123,
        24, 227, 37, 212, 226, 229, 14, 158, 236, 188,
        189, 35, 199, 197, 193, 116, 27, 63, 194, 164,
        249, 171, 112, 240, 149, 91, 96, 45, 134, 175,
        50, 23, 156, 71, 181, 220, 122, 117, 56, 102,
        152, 97, 232, 36, 138, 11, 215, 186, 126, 173,
        43, 191, 233, 179, 235, 135, 74, 180, 1, 86,
        48, 88, 9, 53, 204, 90, 92, 79, 187, 6,
        234, 10, 172, 60, 242, 159, 128, 94, 231, 87,
        58, 206, 89, 119, 3, 93, 76, 125, 12, 34,
        64, 137, 54, 84, 255, 166, 163, 46, 68, 244,
        72, 19, 225, 69, 207, 85, 195, 114, 245, 22,
        52, 95, 248, 127, 70, 120, 25, 162, 222, 139,
        210, 31, 151, 49, 251, 131, 200, 196, 177, 67,
        4, 178, 47, 59, 130, 203, 81, 32, 118, 26,
        44, 148, 133, 65, 61, 192, 62, 29, 13, 129,
        252, 168, 154, 107, 42, 246, 218, 38, 39, 214,
        241, 104, 157, 153, 198, 82, 109, 51, 230, 115,
        254, 167, 113, 21, 17, 106, 108, 243, 238, 111,
        213, 103, 30, 147, 140, 5, 105, 77, 205, 169,
        141, 146, 250, 136, 33, 217, 182, 57, 16, 132,
        18, 99, 101, 78, 75, 144, 221, 183, 184, 174,
        7, 100, 2, 237, 73, 0
    };

    /**
     * Pieces unpacked by the static block; DECODED_STRINGS holds decodeString results by slot.
     */
    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;

    static {
        final String packed = "";
        final String[] strings = new String[2];
        int count = 0;
        int length = 15;
        int index = -1;
        // Splits packed into pieces: the first is 15 chars, and each later piece is preceded by
        // one char giving its length. Each char is XORed with 20 XORed with the PACKING_KEY entry
        // at its position modulo 7.
        while (packed.length() > 0) {
            index += 1;
            char[] chars = packed.substring(index, index + length).toCharArray();
            for (int j = 0; j < chars.length; j += 1) {
                chars[j] = (char) (chars[j] ^ (20 ^ PACKING_KEY[j % 7]));
            }
            strings[count++] = new String(chars).intern();
            index += length;
            if (index >= packed.length()) {
                break;
            }
            length = packed.charAt(index);
        }
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[2];
        java.util.Arrays.fill(DECODED_STRINGS, "");
    }

    /**
     * Maps id to a slot by XOR with a fixed constant and decodes that slot while its cached entry
     * is null. Two running keys alternate over even and odd positions, starting from the low byte
     * and the next byte of seed minus the SHIFTS value, wrapped into 0 to 255.
     */
    private static String decodeString(int id, int seed) {
        int index = (id ^ 0x686e) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int shift = SHIFTS[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int j = 0; j < chars.length; j += 1) {
                if (j % 2 == 0) {
                    chars[j] = (char) (chars[j] ^ evenKey);
                    // After each char, its key is rotated right by three within eight bits and
                    // mixed with the decoded char, so each key depends on all earlier chars of the
                    // same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
                } else {
                    chars[j] = (char) (chars[j] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }
}
