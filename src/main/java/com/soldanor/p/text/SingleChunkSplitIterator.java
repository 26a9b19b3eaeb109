/*
 * Splits one array range by scanning chars directly, and each token is a CharArrayText over the
 * same array. The rope constructor takes the rope's first chunk with its start and length.
 * position and end are absolute array indices.
 */
package com.soldanor.p.text;

import java.util.NoSuchElementException;

import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

/**
 * Splits text held in one char array at each delimiter; the tokens share the array.
 */
final class SingleChunkSplitIterator implements SplitIterator {

    private final char[] chars;
    private final int end;
    private final char delimiter;
    private int position;

    SingleChunkSplitIterator(CharRope rope, char delimiter) {
        this((char[]) CharRope.getChunks(rope).getFirst(), CharRope.getStart(rope), CharRope.getLength(rope), delimiter);
    }

    SingleChunkSplitIterator(char[] chars, int offset, int length, char delimiter) {
        this.chars = chars;
        this.position = offset;
        this.end = offset + length;
        this.delimiter = delimiter;
    }

    @Override
    public boolean hasNext() {
        // The <= lets an empty range or a trailing delimiter still yield one empty token.
        return position <= end;
    }

    @Override
    public TextCursor next() {
        if (position > end) {
            throw new NoSuchElementException();
        }
        int stop = position;
        while (stop < end && chars[stop] != delimiter) {
            stop++;
        }
        TextCursor token = new CharArrayText(chars, position, stop - position);
        // This steps over the delimiter. After the last token, position is end+1, so for "a||" the
        // tokens are "a", "" and "".
        position = stop + 1;
        return token;
    }
}
