package com.soldanor.p.text;

import java.util.Iterator;
import java.util.LinkedList;

import com.soldanor.values.TextCursor;

/**
 * A read position inside a {@link CharRope}, walking its chunks; it can copy the chars it
 * passes to another rope, or remove them from the rope.
 */
final class RopeCursor {

    private final CharRope rope;
    private final Iterator<char[]> chunks;
    private char[] chunk;
    private int chunkNumber;
    private int index;
    private int end;
    private int position;

    @SuppressWarnings("unchecked")
    RopeCursor(CharRope rope, Object unused) {
        this.rope = rope;
        LinkedList<char[]> list = CharRope.getChunks(rope);
        this.chunks = list.iterator();
        if (chunks.hasNext()) {
            chunk = chunks.next();
            index = CharRope.getStart(rope);
            end = list.size() == 1 ? index + CharRope.getLength(rope) : chunk.length;
        }
    }

    /** Chars left in the current chunk, moving on to the next chunk when it is used up. */
    private int available() {
        if (index == end && chunks.hasNext()) {
            chunk = chunks.next();
            chunkNumber++;
            index = 0;
            end = chunk.length;
        }
        return end - index;
    }

    void advance(int count) {
        while (count > 0) {
            int n = Math.min(available(), count);
            index += n;
            position += n;
            count -= n;
        }
    }

    void copyTo(int count, CharRope dest) {
        assert count == 0 || available() == 0 || CharRope.checkNotLowSurrogate(chunk[index]);
        while (count > 0) {
            int n = Math.min(available(), count);
            dest.appendRange(chunk, index, n);
            index += n;
            position += n;
            count -= n;
        }
    }

    boolean isAtEnd() {
        return position == CharRope.getLength(rope);
    }

    /** Returns the next count chars as one flat text and passes them. */
    TextCursor take(int count) {
        if (available() >= count) {
            CharArrayText text = new CharArrayText(chunk, index, count);
            index += count;
            position += count;
            return text;
        }
        char[] joined = new char[count];
        int copied = 0;
        while (copied < count) {
            int n = Math.min(available(), count - copied);
            System.arraycopy(chunk, index, joined, copied, n);
            index += n;
            position += n;
            copied += n;
        }
        return new CharArrayText(joined, 0, count);
    }

    /** Moves the first count chars of the rope into dest. */
    void moveTo(int count, CharRope dest) {
        assert position == 0;
        copyTo(count, dest);
        removePassed();
    }

    /** Removes the first count chars of the rope. */
    void discard(int count) {
        assert position == 0;
        advance(count);
        removePassed();
    }

    private void removePassed() {
        LinkedList<char[]> list = CharRope.getChunks(rope);
        int length = CharRope.getLength(rope) - position;
        if (length == 0) {
            list.clear();
            CharRope.setStart(rope, 0);
        } else {
            for (int i = 0; i < chunkNumber; i++) {
                list.removeFirst();
            }
            if (index == chunk.length) {
                list.removeFirst();
                CharRope.setStart(rope, 0);
            } else {
                CharRope.setStart(rope, index);
            }
        }
        CharRope.setLength(rope, length);
        assert CharRope.isValidOf(rope);
    }
}
