/*
 * Splits a rope by asking the rope for delimiter positions and substrings, so the chunk layout
 * does not matter. n delimiters give n+1 tokens, empty ones included.
 */
package com.soldanor.p.text;

import java.util.NoSuchElementException;

import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

/**
 * Splits the text of a {@link CharRope} of several chunks at each delimiter.
 */
final class RopeSplitIterator implements SplitIterator {

    private final CharRope rope;
    private final char delimiter;
    private int position;

    RopeSplitIterator(CharRope rope, char delimiter) {
        this.rope = rope;
        this.delimiter = delimiter;
    }

    @Override
    public boolean hasNext() {
        return position <= rope.length();
    }

    @Override
    public TextCursor next() {
        if (position > rope.length()) {
            throw new NoSuchElementException();
        }
        int stop = rope.indexOf(delimiter, position);
        if (stop == -1) {
            stop = rope.length();
        }
        TextCursor token = rope.substring(position, stop);
        // For "a,b" the first stop is 1 and position becomes 2. Next no delimiter is found, so "b"
        // is returned and position becomes 4, past length 3, which ends the iteration.
        position = stop + 1;
        return token;
    }
}
